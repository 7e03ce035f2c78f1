// Stand-in for android-pdfview's FileNotFoundException: the unchecked error for a PDF file that can't be opened.
package com.joanzapata.pdfview.exception;

/**
 * Thrown by PDFView when its file is missing or unreadable.
 */
public class FileNotFoundException extends RuntimeException {

    public FileNotFoundException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
