package com.pritenix.tabalign.storage;

import android.content.Context;

import java.io.File;
import java.util.List;

public class PdfFiles {
	private static final char invalidChars[] = new char[]{ '|','\\','?', '*', '<', '"', ':', '>', '+', '[', ']', '/', '\'' };
	/**
	 * Gets and returns a file specified by 'filename' from the 'pdf' directory in the application's home directory 
	 * @param context	Context for opening the file
	 * @param filename	Filename assigned for saving
	 * @return	File object in the 'pdf' directory for saving
	 */
	public static File getPdfFile(Context context, String filename) {
		
		// A null or empty name gives null instead of a file.
		if (filename == null || filename.length() == 0)
			return null;
		
		// The comparison ignores case. A name without a dot is compared as a whole, so "report"
		// becomes "report.pdf", while "a.PDF" is left as is.
		if(extensionOf(filename).compareToIgnoreCase("pdf") != 0)
			filename += ".pdf";
		
		// '.' is not in the list, so the extension survives. For example, "a/b:c" becomes
		// "a_b_c.pdf".
		for(char c : invalidChars)
			filename = filename.replace(c, '_');
		
		File file = new File(getPdfDirectory(context), filename);
		
		return file;
	}
	
	/**
	 * List all filenames of pdf files available in the 'pdf' directory in the application's home directory
	 * @param context	Context for file access
	 * @param names	File names are stored in this list
	 * @return number of file names in the list
	 */
	public static int listPdfNames(Context context, List<String> names) {
		File dir = getPdfDirectory(context);
		// getPdfDirectory never returns null, so only dir.list() returning null leads to 0.
		if(dir == null) return 0;
		
		String filenames[] = dir.list();
		
		names.clear();
		if(filenames != null) {
			for(String filename : filenames) {
				// Inserting at index 0 reverses the order returned by dir.list().
				names.add(0, filename);
			}
			return filenames.length;
		}
		
		return 0;
	}
	
	/**
	 * Creates and returns the 'pdf' directory 
	 * @param context	Context for creating the pdf directory
	 */
	private static File getPdfDirectory(Context context) {
		File dir = new File(context.getFilesDir(), "pdf");
		ensureDirectory(dir);
		return dir;
	}
	
	/**
	 * Gets the file extension
	 * @param filename
	 * @return extension of the file
	 */
	private static String extensionOf(String filename) {
		return filename.substring(filename.lastIndexOf(".") + 1); 
	}

	
	/**
	 * Creates the specified directory if the directory does not already exist
	 * @param dir	
	 */
	private static void ensureDirectory(File dir) {
		if(!dir.exists()) {
			// mkdir creates only the last level, and its result is ignored.
			dir.mkdir();
		}
	}
}
