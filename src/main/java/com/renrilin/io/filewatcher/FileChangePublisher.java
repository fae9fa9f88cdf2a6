/*
 * Turns FileWatcher callbacks into events sent through one Publisher: each created, modified or
 * deleted callback becomes the matching event with the filename and directory flag, and finished
 * sends a FinishedEvent carrying this watcher. Listeners register together with an event class.
 * The main method is a manual demo paced by Enter presses: it watches two folders, stops them step
 * by step, serializes a snapshot of the driver's file cache and restores it into a fresh watcher.
 */
package com.renrilin.io.filewatcher;

import com.renrilin.event.Event;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.event.Publisher;
import com.renrilin.io.filewatcher.drivers.CacheFileWatcherDriver;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import com.renrilin.io.filewatcher.events.FinishedEvent;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.apache.log4j.Level;

public class FileChangePublisher extends FileWatcher {
	/**
	 * Every callback and every listener registration goes through this single publisher.
	 */
	private final Publisher pub = new Publisher();
	
	public static class DemoListener {
		public void handleFileEvent(com.renrilin.io.filewatcher.events.FileEvent fe) {
			System.out.println("Heard event=" + fe);
		}
		
		public void handleEvent(Event fe) {
			System.out.println("Heard event=" + fe);
		}
	}
	
	public FileChangePublisher() {
	}
	
	public FileChangePublisher(IFileWatcherDriver drv) {
		super(drv);
	}
	
	public void addListener(IListener listener, Class eventClassType) {
		pub.addListener(listener, eventClassType);
	}
	
	public void removeListener(IListener listener) {
		pub.removeListener(listener);
	}

	public void fileModified(String filename, Boolean isDirectory) {
		pub.send(new FileModifiedEvent(filename, isDirectory));
	}

	public void fileDeleted(String filename, Boolean isDirectory) {
		pub.send(new FileDeletedEvent(filename, isDirectory));
	}

	public void fileCreated(String filename, Boolean isDirectory) {
		pub.send(new FileCreatedEvent(filename, isDirectory));
	}
	
	public void finished() {
		pub.send(new FinishedEvent(this));
	}

	public static void main(String[] args) throws Exception {
		Layout42.configureConsoleOnly(Level.TRACE);
		Logger log = LoggerFactory.getLogger(FileChangePublisher.class.getName());
		File rootPath = new File("c:/temp");
		FileChangePublisher fw = new FileChangePublisher();
		IListener listener = new Listener(new DemoListener());
		fw.addListener(listener, Event.class);
		log.info("start watching " + rootPath);
		fw.startWatching(rootPath);

		waitForInput();

		File path2 = new File("c:/temp2");
		log.info("start watching " + path2);
		fw.startWatching(path2);

		waitForInput();

		// Cloned while both folders are still watched, so the snapshot holds their entries;
		// HashMap.clone is shallow, so the CacheEntry objects stay shared with the live driver.
		// The cast assumes the default constructor installs a CacheFileWatcherDriver, otherwise a
		// ClassCastException is thrown.
		HashMap fileCache = (HashMap) ((CacheFileWatcherDriver) fw.getDriver()).getFileCache().clone();
		
		log.info("stop watching " + rootPath);
		fw.stopWatching(rootPath);
		
		waitForInput();

		log.info("stop watching all");
		fw.stop();

		waitForInput();

		// writeObject throws NotSerializableException unless the File keys and CacheEntry values
		// are serializable.
		FileOutputStream bo = new FileOutputStream("c:/test.out");
		ObjectOutputStream p = new ObjectOutputStream(bo);
		p.writeObject(fileCache);
		p.close();

		FileInputStream bin = new FileInputStream("c:/test.out");
		ObjectInputStream ois = new ObjectInputStream(bin);
		fileCache = (HashMap) ois.readObject();
		ois.close();

		// The restored cache must be installed before startWatching, which the log message below
		// expects to keep already recorded files from being reported as new.
		fw = new FileChangePublisher();
		((CacheFileWatcherDriver) fw.getDriver()).setFileCache(fileCache);
		fw.addListener(listener, FileEvent.class);
		log.info("start watching " + rootPath + "; there should be no new files.");
		fw.startWatching(rootPath);
		waitForInput();
	}

	/**
	 * Blocks until a line is entered on standard input.
	 */
	private static void waitForInput() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		in.readLine();
	}
}
