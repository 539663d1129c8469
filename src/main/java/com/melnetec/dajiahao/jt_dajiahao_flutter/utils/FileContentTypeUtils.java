/*
 * Maps a file name to a MIME content type by its final extension, checked case-insensitively
 * against a fixed list; unknown extensions get application/octet-stream and names without a dot
 * get an empty string.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.utils;

public class FileContentTypeUtils {
	public static String getContentType(String fileFullName) {
		// Only the last dot counts, so "a.tar.gz" gives ".gz", which matches nothing and returns
		// the default; a dot in a directory part also counts, so "dir.v2/readme" gives
		// ".v2/readme".
		int index = fileFullName.lastIndexOf(".");
		if (index == -1) {
			//[文件格式]文件没有扩展名!
			return "";
		}
		// The extension keeps its dot to match the literals below: "photo.JPG" yields ".JPG",
		// which equalsIgnoreCase matches to ".jpg" for image/jpeg; a trailing dot yields "." and
		// falls to the default.
		String fileType = fileFullName.substring(index);
		//	解析内容类型
		if (".bmp".equalsIgnoreCase(fileType)) { //bmp
			return "application/x-bmp";
		} else if (".gif".equalsIgnoreCase(fileType)) { //gif
			return "image/gif";
		} else if (".jpeg".equalsIgnoreCase(fileType) ||  //jpeg jpg
				".jpg".equalsIgnoreCase(fileType)) {
			return "image/jpeg";
		} else if (".png".equalsIgnoreCase(fileType)) { //png
			return "image/png";
		} else if (".html".equalsIgnoreCase(fileType)) { //html
			return "text/html";
		} else if (".txt".equalsIgnoreCase(fileType)) { //txt
			return "text/plain";
		} else if (".vsd".equalsIgnoreCase(fileType)) { //vsd
			return "application/vnd.visio";
		} else if (".pptx".equalsIgnoreCase(fileType)) { //pptx
			return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		} else if (".ppt".equalsIgnoreCase(fileType)) { //ppt
			return "application/vnd.ms-powerpoint";
		} else if (".docx".equalsIgnoreCase(fileType)) { //docx
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else if (".doc".equalsIgnoreCase(fileType)) { //doc
			return "application/msword";
		} else if (".xlsx".equalsIgnoreCase(fileType)) { //xlsx
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else if (".xla".equalsIgnoreCase(fileType)       //xls
				|| ".xlc".equalsIgnoreCase(fileType)
				|| ".xlm".equalsIgnoreCase(fileType)
				|| ".xls".equalsIgnoreCase(fileType)
				|| ".xlt".equalsIgnoreCase(fileType)
				|| ".xlw".equalsIgnoreCase(fileType)) {
			return "application/vnd.ms-excel";
		} else if (".xml".equalsIgnoreCase(fileType)) { //xml
			return "text/xml";
		} else if (".pdf".equalsIgnoreCase(fileType)) { //pdf
			return "application/pdf";
		} else if (".zip".equalsIgnoreCase(fileType)) { //zip
			return "application/zip";
		} else if (".tar".equalsIgnoreCase(fileType)) { //tar
			return "application/x-tar";
		} else if (".avi".equalsIgnoreCase(fileType)) { //avi
			return "video/avi";
		} else if (".mp4".equalsIgnoreCase(fileType)) { //mp4
			return "video/mp4";
		} else if (".mp3".equalsIgnoreCase(fileType)) { //mp3
			return "audio/mp3";
		} else if (".mp2".equalsIgnoreCase(fileType)) { //mp2
			return "audio/mp2";
		}
		return "application/octet-stream"; //默认值
	}
}
