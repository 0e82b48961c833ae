package ru.selrotor.ticket;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import ru.selrotor.files.SPFileUtils;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.ticket.ws.SPWebSocketManager;

import ruslan.research.access.SPAccessChangeListener;
import ruslan.research.access.SPAccessInfo;

/**
 * Keeps one ticket folder per app run; the folder holds ticketInfo, deviceLogs and stackTrace, and
 * its ID is stored in SPTicketPrefs.
 */
public class SPTicketManager implements SPAccessChangeListener{
	
	private static final String TAG = SPTicketManager.class.getSimpleName();
	public static final int MAX_LINE_COUNT_IN_LOGS_FILE = 500;
	/**
	 * With 500 lines and fragments of 50, the log file keeps at most ten fragments before the
	 * oldest one is cut off.
	 */
	public static final int LOG_FILE_FRAGMENT_SIZE = 50; //50 строк лога в одном фрагменте для обрезки логов
	private static SPTicketManager instance;
	
	private Context ct;
	private File ticketsFolder;
	private File currentTicketFolder;
	private File currentTicketInfoFile;
	private File currentTicketLogsFile;
	private File currentTicketStackTraceFile;
	private File outboxFolderForCurrentTicket;
	private File outBoxFolder;
	private File postReportFolder;
	private SPTicketInfo ticketInfo;
	private SPLogDispatcher logDispatcher;
	/**
	 * Logs at or above this level close the current ticket; level 100 marks it as a crash instead
	 * of moving it to the outbox.
	 */
	private int minTicketLevel = 100;
	private SPWebSocketManager wsMgr;
	private SPAppInfo appInfo;
	
	//Log file cut off fields
	private long logLineCounter = 0;
	private long lastLength = 0;
	/**
	 * Holds the byte size of each full 50-line fragment, oldest first, so the oldest fragment can
	 * be skipped when the file is cut.
	 */
	private LinkedList<Long> logGroupsByCount = new LinkedList<Long>();
	
	
	private SPTicketManager(Context ct){
		this.ct = ct;
		appInfo = new SPAppInfo(ct);
		init();
		// The crash ticket from the last run must survive the cleanup below so it can still be
		// posted; a null ID deletes every old ticket folder.
		String crashTicketID = SPTicketPrefs.getCrashTicketID(ct);
		removeLastTicketsWithoutThis(crashTicketID);
		String ticketID = UUID.randomUUID().toString();
		reinitCurrentTicketFiles(ticketID);
		SPTicketPrefs.setTicketID(ct, ticketID);
		writeTicketInfo();
		this.wsMgr = new SPWebSocketManager(ct, appInfo, new SPRunInfo(ct, ""), null);
	}
	
	/**
	 * Returns null until create() has run.
	 */
	public static SPTicketManager getInstance(){
		return instance;
	}
	

	/**
	 * Double-checked creation; later calls keep the first Context and ignore the argument.
	 */
	public static void create(Context ct) {
		if(instance == null) {
			synchronized (SPTicketManager.class) {
				if(instance == null){
					instance = new SPTicketManager(ct);
				}
			}
		}
	}
	
	public SPWebSocketManager getWebSocketManager() {
		return wsMgr;
	}
	
	public void sendToWebSocket(String message) {
		wsMgr.send(message);
	}


	/**
	 * <p>Инициализирует корневые папки менеджера тикетов при создании.
	 * <p>Создает <code>SPTicketInfo</code> и диспетчер логов.
	 *  */
	private void init() {
		logDispatcher = new SPLogDispatcher(this);
		File rootFolder = SPInfoUtils.getRootFolder(ct);
		ticketsFolder = new File(rootFolder,"tickets/");
		if (!ticketsFolder.exists()){
			ticketsFolder.mkdirs();
		}
		ticketInfo = new SPTicketInfo(ct);
		outBoxFolder = new File(rootFolder,"outbox/");
		if (!outBoxFolder.exists()){
			outBoxFolder.mkdirs();
		}
		postReportFolder = new File(rootFolder,"postReport/");
		if (!postReportFolder.exists()){
			postReportFolder.mkdirs();
		}
	}
	
	/**
	 * <p>Ориентируется на переданый id, переинициализирует все поля, 
	 * относящиеся к папке и файлам текущего тикета.
	 * <p>Создает текущую папку для тикета с переданым id.
	 * */
	private void reinitCurrentTicketFiles(String id) {
		currentTicketFolder = new File(ticketsFolder, id+"/");
		currentTicketFolder.mkdirs();
		currentTicketInfoFile = new File(currentTicketFolder, "ticketInfo");
		currentTicketLogsFile = new File(currentTicketFolder, "deviceLogs");
		currentTicketStackTraceFile = new File(currentTicketFolder, "stackTrace");
		outboxFolderForCurrentTicket = new File(outBoxFolder, id+"/");
		lastLength = 0;
		logLineCounter = 0;
		logGroupsByCount = new LinkedList<Long>();
	}

	
	/**
	 * Deletes every entry in the tickets folder whose name differs from id; with null id, all
	 * entries are deleted.
	 */
	private void removeLastTicketsWithoutThis(String id) {
		File[] tickets = ticketsFolder.listFiles();
		for (int i = 0; i < tickets.length; i++) {
			File f = tickets[i];
			String name = f.getName();
			if(id != null){
				if(!name.equals(id)){
					SPFileUtils.delete(f);
				}
			}
			else{
				SPFileUtils.delete(f);
			}
		}
	}

	/*
	 * ========================================================================
	 * Методы используемые в процессе формирования данных для текущего тикета
	 * ========================================================================
	 * */
	

	public synchronized void setRunInfo(SPRunInfo runInfo){
		ticketInfo.setRunInfo(runInfo);
		writeTicketInfo();
		wsMgr.setRunInfo(runInfo);
	}

	
	@Override
	/**
	 * <p>Принимает измененую личность пользователя и записывает даные в текущий файл с информацией
	 * о текущем тикете. 
	 * <p>Передает личность в <code>SPWebSocketManager</code>. 
	 * @param ai SPAccessInfo - текущий объект личности пользователя
	 *  */
	public synchronized void accessChanged(SPAccessInfo ai) {
		ticketInfo.setAccessInfo(ai);
		writeTicketInfo();
		wsMgr.accessChanged(ai);
	}
	
	private void writeTicketInfo() {
		try {
			//При записи в файл следующих данных, предидущие стираются
			String data = ticketInfo.toString();
			SPTicketUtils.writeStringToFile(data, currentTicketInfoFile, false);
		}catch (Throwable t) {
			//ignore
		}
	}
	
	private void writeLog(SPLogInfo lInfo) {
		try {
			SPTicketUtils.writeStringToFile(lInfo + ",\n", currentTicketLogsFile, true);
		}catch (Throwable e) {
			//ignore
		}
		incrementLine();
	}
	
	private void writeStackTrace(String stackTrace) {
		try {
			SPTicketUtils.writeStringToFile(stackTrace, currentTicketStackTraceFile, false);
		}catch (Throwable t) {
			//ignore
		}
	}
	
	/**
	 * Moves the current ticket ID into the crash slot and clears the current slot, so the next
	 * start keeps this folder instead of deleting it.
	 */
	private void markAsCrash(){
		String ticketID = SPTicketPrefs.getTicketID(ct);
		SPTicketPrefs.setCrashTicketID(ct, ticketID);
		SPTicketPrefs.setTicketID(ct, null);
	}
	
	/**
	 * Copies first and deletes the source afterwards; the source is deleted whether or not the
	 * move reports success.
	 */
	private void move(File srcTicketFolder, File destTicketFolder) {
		SPFileUtils.move(srcTicketFolder, destTicketFolder);
		SPFileUtils.delete(srcTicketFolder);
	}
	
	/**
	 * <p>Принимает логирующую инфу, по которой записывает информацию о логе в отдельный файл.
	 * Если пришедший уровень не меньше чем <code>minTicketLevel</code> 
	 * записывает stackTrace в отдельный файл.
	 * <p>Если пришедший уровень логов = 100, то запоминает текущий тикет в преференсах
	 * как тикет краша, иначе перемещает текущий тикет в исходящие. 
	 * <p>Затем переинициализирует все файлы и информацию для следующего тикета.
	 * @param lInfo SPLogInfo - логирующая инфа метода
	 * */
	public synchronized void addLogSync(SPLogInfo lInfo){
		lInfo.determinateCML();
		writeLog(lInfo);
		int fatality = lInfo.getLogLevel();
		if(fatality >= minTicketLevel){
			String stackTrace = lInfo.getStackTrace();
			writeStackTrace(stackTrace);
			// A crash ticket stays in the tickets folder; any other ticket at or above the
			// threshold goes to the outbox at once.
			if(fatality == 100){
				markAsCrash();
			}
			else{
				move(currentTicketFolder, outboxFolderForCurrentTicket);
			}
			// A new ticket always starts after a closing log, so later logs never land in the
			// closed folder.
			String ticketID = UUID.randomUUID().toString();
			reinitCurrentTicketFiles(ticketID);
			SPTicketPrefs.setTicketID(ct, ticketID);
			writeTicketInfo();
		}
		wsMgr.send(lInfo.toString());
	}
	
	/**
	 * Если крэш был, то очищает <code>crashID</code> в преференсах. 
	 * */
	public synchronized void resetCrash(){
		SPTicketPrefs.setCrashTicketID(ct, null);
	}
	
	/**
	 * Передает логирующую информацию в <code>SPLogDispatcher</code> для асинхронной обработки.
	 * @param logInfo SPLogInfo - логирующая информация
	 * @see SPLogDispatcher
	 * */
	public void addLogAsync(SPLogInfo logInfo){
		logDispatcher.execute(logInfo);
	}


	
	/*
	 * ===========================================================================
	 * Методы, задействованые при постинге отчетов об ошибках на сервер
	 * ==============================================================================
	 * */
	
	private void moveToOutBox(File f) {
		String id = f.getName();
		File distFolder = new File(outBoxFolder, id+"/"); 
		SPFileUtils.move(f, distFolder);
		SPFileUtils.delete(f);
	}
	
	/**
	 * <p>Принимает id тикета, на основе которого находит папку тикета и перемещает её
	 * вместе с отчетом и вложениями в папку для постинга.
	 * @param id - id тикета; если null, берется текущий
	 * @return id перемещенного тикета
	 * */
	public synchronized String moveTicketToPostFolder(String id, String desc, 
			File bugReportFile, File attachsFolder, boolean isCrash) {
		Log.d(TAG, " moveTicketToPostFolder(ticketID = " + id + ")");
		if (!postReportFolder.exists()){
			postReportFolder.mkdirs();
		}
		// Leftovers in postReport from an earlier failed post are moved to the outbox first, so
		// the folder only holds the ticket posted now.
		moveFailPostedTicketToOutbox();
		if(id == null){
			id = SPTicketPrefs.getTicketID(ct);
		}
		Log.d(TAG, "ticketID = " + id);
		File srcTicketFolder = new File(ticketsFolder, id + "/");
		Log.d(TAG, " srcTicketFolder = " + srcTicketFolder);
		File srcTicketLogsFile = new File(srcTicketFolder, "deviceLogs");
		File destTicketFolder = new File(postReportFolder, id +"/");
		Log.d(TAG, "destTicketFolder = " + destTicketFolder);
		if(!destTicketFolder.exists()){
			destTicketFolder.mkdirs();
		}
		// A crash ticket already has its stack trace; only a user-reported ticket gets the
		// description appended as a level 85 log line.
		if(!isCrash){
			//Если запостили тикет по обычной ошибке, записывает её в логи с уровнем 85
			SPLogInfo li = new SPLogInfo(TAG, desc, null, null, 85, false);
			li.determinateCML();
			try {
				SPTicketUtils.writeStringToFile(li + ",\n", srcTicketLogsFile, true);
			}catch (Throwable t) {
				//ignore
			}
		}
		
		File destBugReportFile = new File(destTicketFolder, "bugReport");
		Log.d(TAG, "destBugReportFile = " + destBugReportFile);
		boolean flag1 = SPFileUtils.move(bugReportFile, destBugReportFile);
		Log.d(TAG, "SPFileUtils.move(srcBugReportFile, destBugReportFile) = " + flag1);
		boolean flag2 = SPFileUtils.move(attachsFolder, destTicketFolder);
		Log.d(TAG, "SPFileUtils.move(srcAttachsFolder, destTicketFolder) = " + flag2);
		move(srcTicketFolder, destTicketFolder);
		// A crash ticket is not the current one, so only the crash slot is cleared; posting the
		// current ticket needs a new current ticket.
		if(isCrash){
			resetCrash();
		}
		else{
			String nID = UUID.randomUUID().toString();
			SPTicketPrefs.setTicketID(ct, nID);
			reinitCurrentTicketFiles(nID);
			writeTicketInfo();
		}
		return id;
	}
	
	/**
	 * Throws if posting fails; the ticket then stays in postReport and is moved to the outbox on
	 * the next post.
	 */
	public synchronized void postReport(String id, String desc, 
			File bugReportFile, File attachsFolder, boolean isCrash) throws Throwable {
		Log.d(TAG, "postReport()");
		String localID = moveTicketToPostFolder(id, desc, bugReportFile, attachsFolder, isCrash);
		Log.d(TAG, "postTicketID = " + localID);
		File ticketFolder = new File(postReportFolder, localID + "/");
		SPTicketUtils.post(ct, ticketFolder, localID);
	}
	
	public synchronized void moveFailPostedTicketToOutbox(){
		File[] files = postReportFolder.listFiles();
		Log.d(TAG, "MOVE FAIL POSTING TICKET TO OUTBOX: " + Arrays.toString(files));
		for (int i = 0; i < files.length; i++) {
			moveToOutBox(files[i]);
		}
	}
	
	/*
	 * ==================================================
	 * Методы используемые в подсчете и парсеинге строк логов 
	 * ==================================================
	 * */
	
	private synchronized void incrementLine() {
		++logLineCounter;
		if(logLineCounter % LOG_FILE_FRAGMENT_SIZE == 0){
			long length = currentTicketLogsFile.length();
			// This is the byte size of the last 50 lines, e.g. 12000 - 9000 = 3000.
			long frgSize = length - lastLength;
			logGroupsByCount.addLast(frgSize);
			lastLength = length;
			if(logLineCounter >= MAX_LINE_COUNT_IN_LOGS_FILE){
				logLineCounter -= LOG_FILE_FRAGMENT_SIZE;
				cutOffBefore(currentTicketLogsFile, logGroupsByCount.getFirst());
				logGroupsByCount.removeFirst();
				// After the cut the file is shorter, so the next fragment size is measured from
				// the new length.
				lastLength = currentTicketLogsFile.length();
			}
		}
	}
	
	/**
	 * Copies everything after the first skip bytes into a temp file, then replaces the log file
	 * with it; on failure the log is left as it was.
	 */
	private synchronized void cutOffBefore(File file, long skip) {
		file.length();
		File tempFile = new File(currentTicketFolder, "tempDevLogs");
		try {
			FileInputStream fis = new FileInputStream(file);
			fis.skip(skip);
			InputStreamReader isr = new InputStreamReader(fis);
			FileWriter fw = new FileWriter(tempFile);
			SPTicketUtils.transfer(isr, fw);
			file.delete();
			tempFile.renameTo(file);
			file.length();
		} catch (Throwable t) {
			Log.e(TAG, "Logsfile cutOff exception", t);
		}
	}


}
