package com.actions.ibluz.manager;

/**
 * 包含与音乐模式相关的功能的接口
 */

public interface IMusicManager {

    void next();

    void previous();

    void play();

    /**
     * 播放指定曲目
     * @param id
     */
    void select(int id);

    void pause();

    /**
     *
     * @return total duration
     */
    int getDuration();

    /**
     *
     * @return 当前播放位置
     */
    int getCurrentPosition();

    void setLoopMode(int loop);

    /**
     * @param lyricEntryReadyListener
     */
    void getLyric(BluzManagerData.OnLyricEntryReadyListener lyricEntryReadyListener);

    /**
     * Only one listener can be set at a time; setting another one replaces the old one.
     */
    void setOnMusicEntryChangedListener(BluzManagerData.OnMusicEntryChangedListener onMusicEntryChangedListener);

    void setOnMusicUIChangedListener(BluzManagerData.OnMusicUIChangedListener onMusicUIChangedListener);

    /**
     *
     * @return 播放列表大小
     */
    int getPListSize();

    /**
     * 设置播放列表
     * @param pList, short 数组
     */
    void setPList(short[] pList);

    /**
     * 通过回调返回播放列表
     * @param start
     * @param count  取多少个
     * @param onPListEntryReadyListener
     */
    void getPList(int start, int count, BluzManagerData.OnPListEntryReadyListener onPListEntryReadyListener);

    /**
     * @param onRemoteMusicFoldersStatusListener
     */
    void getRemoteMusicFoldersStatus(BluzManagerData.OnRemoteMusicFoldersStatusListener onRemoteMusicFoldersStatusListener);

    /**
     * @param type
     * @param flags
     * @param onRemoteMusicFoldersReadyListener
     */
    void getRemoteMusicFolders(int type, int flags, BluzManagerData.OnRemoteMusicFoldersReadyListener onRemoteMusicFoldersReadyListener);

}
