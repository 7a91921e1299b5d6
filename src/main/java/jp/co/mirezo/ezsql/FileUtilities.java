/*
 * Copies the whole content of one file stream to another through FileChannel.transferTo, then
 * closes both channels.
 */
package jp.co.mirezo.ezsql;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * データベースファイルのコピー
 */
public class FileUtilities {

	/**
	 * fromの内容をtoへコピーし、両方のストリームを閉じる
	 */
	public static void copyFile(FileInputStream from, FileOutputStream to) throws IOException {
		FileChannel fromChannel = null;
		FileChannel toChannel = null;
		try {
			fromChannel = from.getChannel();
			toChannel = to.getChannel();
			fromChannel.transferTo(0, fromChannel.size(), toChannel);
		} finally {
			// The nested finally closes the output channel even when closing the input channel
			// throws.
			try {
				if (fromChannel != null) {
					fromChannel.close();
				}
			} finally {
				if (toChannel != null) {
					toChannel.close();
				}
			}
		}
	}
}
