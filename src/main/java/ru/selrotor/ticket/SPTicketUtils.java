/*
 * Copies strings into ticket files through buffered character streams and uploads ticket folders
 * to the ticket server. post walks a folder and calls postFile for each file, postFile builds the
 * URL from the server address and ticket id, and postBody sends the bytes as one fixed-length POST
 * and returns the status code. A file is deleted only after a 200 response.
 */
package ru.selrotor.ticket;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import ru.selrotor.files.SPFileUtils;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.sync.SPSyncUtils;

public class SPTicketUtils {

	private static final String TAG = SPTicketUtils.class.getSimpleName();
	// The address is read at each post, so a changed server setting applies to tickets too.
	private static final String URL_PATH = "/ticket/?tID=";

	/**
	 * With append true the string goes at the end, with false it replaces the file; the nested
	 * finally blocks close both streams even when the copy throws.
	 */
	public static void writeStringToFile(String s, File f, boolean append) throws Throwable {
		StringReader operand = new StringReader(s);
		FileWriter recipient;
		try {
			recipient = new FileWriter(f, append);
			try {
				SPTicketUtils.transfer(operand, recipient);
			} finally {
				recipient.close();
			}
		} finally {
			operand.close();
		}
	}
	
	public static void transfer(Reader operand, Writer recipient) throws Throwable {
		BufferedReader reader = new BufferedReader(operand);
		BufferedWriter writer;
		try {
			writer = new BufferedWriter(recipient);
			try {
				SPTicketUtils.transfer(reader, writer);
			} finally {
				writer.close();
			}
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Copies in 4096-char chunks and returns the number of chars copied: for 10000 chars it writes
	 * 4096, 4096 and 1808, then read returns -1 and the method returns 10000. An interrupt stops
	 * the copy early, and Thread.interrupted clears the flag.
	 */
	public static long transfer(BufferedReader reader, BufferedWriter writer)
			throws IOException {
		long counter = 0;
		char[] buffer = new char[4096];
		int readed;
		
		readed = reader.read(buffer);
		
		while (readed > 0 && ! Thread.interrupted()) {

			writer.write(buffer, 0, readed);
			counter += readed;
			
			readed = reader.read(buffer);
		}
		
		return counter;
	
	}
	
	/**
	 * Принимает путь до папки с тикетом и постит каждый файл в ней.
	 * <p>Удачно запощенные файлы удаляет, затем удаляет папку тикета. 
	 * @param cnt - контекст
	 * @param ticketFolder - папка с тикетом
	 * @param id - id тикета
	 * */
	public static void post(Context cnt, File ticketFolder, String id) throws Throwable {
		if(!ticketFolder.exists() || !ticketFolder.isDirectory()){
			return;
		}
		File[] files = ticketFolder.listFiles();
		// A file whose response is not 200 stays in the folder; an exception from postFile leaves
		// the loop and skips the folder delete.
		for (File c : files) {
			boolean success = postFile(id, c.getPath());
			if(success){
				SPFileUtils.delete(c);
			}
		}
		SPFileUtils.delete(ticketFolder);
	}
	
	public static boolean postFile(String id, String path) throws Throwable {
		boolean retFlag = false;
		// For id abc the URL is the configured address followed by /ticket/?tID=abc.
		String strUrl = SPInfoUtils.getTicketAddr() + URL_PATH + id;
		File pathFile = new File(path);
		long totalSize = 0;
		InputStream is = new FileInputStream(pathFile);
		totalSize += pathFile.length();
		Vector<InputStream> streams = new Vector<InputStream>();
		streams.add(is);
		InputStream stream = new SequenceInputStream(streams.elements());
		int code;
		try {
			code = postBody(strUrl, stream, totalSize, pathFile.getName());
		} finally {
			stream.close();
		}
		// Only 200 counts as success; any other status, including other 2xx codes, keeps the file.
		if(code == 200){
			retFlag = true;
		}
		return retFlag;
	}


	private static int postBody(String strUrl, InputStream is, long totalSize, String fileName) throws Throwable {
		URL url = new URL(strUrl);
		HttpURLConnection conn = SPSyncUtils.openConnection(url, null);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Length", String.valueOf(totalSize));
		conn.setRequestProperty("Content-Type",  "application/octet-stream");
		String disp = "attachment; filename=\"" +	fileName + "\"";
		conn.setRequestProperty("Content-Disposition", disp);
		// Fixed-length mode streams the body without buffering it, must be set before
		// getOutputStream, and requires exactly totalSize bytes to be written.
		conn.setFixedLengthStreamingMode( (int) totalSize);
		conn.setRequestProperty("Content-Length", String.valueOf(totalSize));
		int code = 0;
		try {
			OutputStream os = conn.getOutputStream();
			try {
				SPSyncUtils.transfer(is, os);
			} finally {
				os.close();
			}
		} finally {
			// Reading the code in finally requests the status and disconnects even when sending
			// the body throws.
			code = SPSyncUtils.getCode(conn);
			conn.disconnect();
		}
		return code;
	}
	
	/**
	 * Uses the same tickets and outbox folder layout as SPTicketManager, so SPTicketService later
	 * finds the moved ticket.
	 */
	public static void moveTicketToOutbox(Context ct, String id){
		//Генерируем пути к исходящим и отправляемым тикетам
		File rootFolder = SPInfoUtils.getRootFolder(ct);
		File ticketFolder = new File(rootFolder, "tickets/"+id+"/");
		File distFolder = new File(rootFolder, "outbox/"+id+"/");
		SPFileUtils.move(ticketFolder, distFolder);
		SPFileUtils.delete(ticketFolder);
	}

}
