/*
 * Builds the file-part image used for firmware upgrade by handing input files to FilePartTask and
 * reporting the outcome through FilePartGenerateListener. generateFilePart passes the files
 * straight through, while generateFilePartWithConfig first checks them against an UpdatePartConfig
 * for one part id. generateFilePartWithConfigInputStream copies streams into the app's files
 * directory and then delegates to generateFilePartWithConfig. Every failed check reports one of
 * the ERROR_ codes and stops the method, and a task failure reports ERROR_UNKNOWN. The task is
 * given context.getFilesDir() as its output location.
 */
package com.actions.ibluz.ota.updater;

import android.content.Context;

import util.FilePartTask;
import util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FilePartGenerator {

    public interface FilePartGenerateListener {
        void onGenerateSuccess(String filePath);

        void onGenerateFail(int errorCode);
    }

    public static final int ERROR_PART_ID_NOT_VALID = 0x00;
    public static final int ERROR_FILES_SIZE_NOT_VALID = 0x01;
    public static final int ERROR_FILES_NUM_NOT_MATCH = 0x02;
    public static final int ERROR_FILE_TYPE_NOT_COMPATIBLE_WITH_PARTID = 0x03;
    public static final int ERROR_UNKNOWN = 0x99;

    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private FilePartGenerator(){

    }

    /**
     *  生成filePart，用于固件升级
     * @param fileList，所有参与升级的文件路径
     * @param generateListener，filePart生成回调接口
     */
    public static void generateFilePart(List<String> fileList, Context context, final FilePartGenerateListener generateListener) {
			//生成filepart临时文件缓存地址
			String outputPath =  context.getFilesDir().getAbsolutePath();
			// onFail maps every task failure to ERROR_UNKNOWN, so the path it receives is not
			// passed on.
			new FilePartTask(context, outputPath,new FilePartTask.Callback() {

						@Override
						public void onFail(String filePath) {
							generateListener.onGenerateFail(ERROR_UNKNOWN);
						}

						@Override
						public void onSuccess(String filePath) {
							generateListener.onGenerateSuccess(filePath);
						}
					}).execute(fileList);
    }

    /**
     * 生成filepart
     * @param partId, 升级文件类型，分区ID
     * @param inputPartConfig，所有的升级文件类型
     * @param inputFileList, 对应上面的文件类型中所配置的文件名(即fileNames中的值)
     * @param generateListener，filePart生成回调接口
     */
    public static void generateFilePartWithConfig(int partId, UpdatePartConfig inputPartConfig, List<String> inputFileList, Context context, final FilePartGenerateListener generateListener) {
			// Checks run in a fixed order (part id, total size, each file name, file count), and
			// only the first failure is reported.
			if (!inputPartConfig.isValidFilePartId(partId)) {
				generateListener.onGenerateFail(ERROR_PART_ID_NOT_VALID);
				return;
			}
			// The total is the sum of File.length() over the inputs; a path that does not exist
			// adds 0 bytes.
			int totalLength = 0;
			for(String path : inputFileList) {
				File f = new File(path);
    		totalLength += f.length();
			}
			if (!inputPartConfig.isValidFilePartSize(partId, totalLength)) {
				generateListener.onGenerateFail(ERROR_FILES_SIZE_NOT_VALID);
				return;
			}
			for(String path : inputFileList) {
				// Only the file-name part of each path, taken by FileUtils.getFileName, is checked
				// against the part's configured names.
				if(!inputPartConfig.isValidFilePartFileName(partId, FileUtils.getFileName(path))){
					generateListener.onGenerateFail(ERROR_FILE_TYPE_NOT_COMPATIBLE_WITH_PARTID);
					return;
				}
			}

			// The count must equal the configured list exactly; the configured names, not the
			// input paths, are then given to the task alongside the inputs.
			List<String> fileNames = inputPartConfig.getPartFileNames(partId);
			if (fileNames.size() != inputFileList.size()) {
				generateListener.onGenerateFail(ERROR_FILES_NUM_NOT_MATCH);
				return;
			}
			//生成filepart临时文件缓存地址
			final String outputPath =  context.getFilesDir().getAbsolutePath();
			new FilePartTask(context, outputPath, fileNames, new FilePartTask.Callback() {
						@Override
						public void onFail(String filePath) {
							generateListener.onGenerateFail(ERROR_UNKNOWN);
						}

						@Override
						public void onSuccess(String filePath) {
							generateListener.onGenerateSuccess(filePath);
						}
					}).execute(inputFileList);
    }

    public static void generateFilePartWithConfigInputStream(int partId, UpdatePartConfig inputPartConfig, List<InputStream> inputStreamList,List<String> inputStreamNameList, Context context, final FilePartGenerateListener generateListener){
		    List<String> inputFileList=new ArrayList<>();
		    String input="";
        // Streams and names are paired by index, so lists of unequal length fail with
        // ERROR_FILES_NUM_NOT_MATCH before anything is written.
        if(inputStreamList.size() != inputStreamNameList.size()){
            generateListener.onGenerateFail(ERROR_FILES_NUM_NOT_MATCH);
            return;
        }

        for (int i=0;i<inputStreamList.size();i++){
			String fileName =  inputStreamNameList.get(i);

				// A null name or a null stream fails with ERROR_UNKNOWN, and files already copied
				// for earlier indexes stay in place.
				if(fileName!=null){
					input =  context.getFilesDir().getAbsolutePath()+"/"+fileName;
				}else{
					generateListener.onGenerateFail(ERROR_UNKNOWN);
					return;
				}
				File file=new File(input);
				// An existing file of the same name is deleted first so that the copy replaces it.
				if(file.exists()){
					file.delete();
				}

				InputStream inputStream=inputStreamList.get(i);
				if(inputStream!=null){
					FileUtils.copy(inputStream,file);
				}else{
					generateListener.onGenerateFail(ERROR_UNKNOWN);
					return;
				}
				inputFileList.add(input);
		}
        generateFilePartWithConfig(partId, inputPartConfig, inputFileList, context, generateListener);
    }

}
