/*
 * One shared FileCache instance made at class load, passing "pdf" to FileCache.
 */
package org.velvolor.sportapp.classes;

public class PdfCache extends FileCache {
    private static PdfCache ourInstance = new PdfCache();

    public static PdfCache getInstance() {
        return ourInstance;
    }

    protected PdfCache() {
        super("pdf");
    }
}
