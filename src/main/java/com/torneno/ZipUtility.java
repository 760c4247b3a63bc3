/*
 * Copies files between a folder and a zip through one shared buffered copy loop. zipDirectory
 * stores only the regular files directly inside dir, under their bare names, and skips subfolders.
 * unzip creates dir if needed and writes every entry straight into it, so a zip made by
 * zipDirectory comes back as the same flat set of files.
 */
package com.torneno;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs the files of one folder into a zip, and unpacks such a zip into a folder.
 */
public class ZipUtility {

	public static void zipDirectory(File dir, File zip) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		try {
			// listFiles returns null when dir is not a readable directory, and the loop then
			// throws NullPointerException.
			for (File f : dir.listFiles()) {
				if (!f.isFile())
					continue;
				zos.putNextEntry(new ZipEntry(f.getName()));
				InputStream in = new FileInputStream(f);
				try {
					copy(in, zos);
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
		} finally {
			zos.close();
		}
	}

	public static void unzip(File zip, File dir) throws IOException {
		dir.mkdirs();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		try {
			// getNextEntry moves the stream to the next entry's data, so copy below reads from zis
			// only up to that entry's end.
			for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
				OutputStream out = new FileOutputStream(new File(dir, e.getName()));
				try {
					copy(zis, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int length;
		// read returns -1 at the end of the stream. Callers open and close both streams, so copy
		// leaves them open.
		while ((length = in.read(buffer)) > 0)
			out.write(buffer, 0, length);
	}
}
