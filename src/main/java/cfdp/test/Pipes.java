package cfdp.test;

import cfdp.client.Event;
import cfdp.client.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;

/**
 * Reads events from a named input pipe and writes to a named output pipe.
 * 
 * There are two pipes. One is to hook up to the reader, and one is to hook
 * up to the writer.
 * 
 */
public class Pipes implements Runnable {

	/* the queuing of incoming messages */
	BlockingQueue<Event> queue;
	FileWriter fw;
	BufferedReader br;
	BufferedWriter bw;

	/**
	 * Prints a line to standard output and flushes it.
	 */
	static void log_z(String s) {
		System.out.println(s);
		System.out.flush();
	}

	/**
	 * Creates the pipe handler; events read from the input pipe are put on
	 * the given queue.
	 * 
	 */
	Pipes(BlockingQueue<Event> q) {
		queue = q;
	}

	/**
	 * Opens the output pipe for writing and the input pipe for reading.
	 */
	void openNamedPipes(String inputPipe, String outputPipe) {
		try {
			log_z("opening " + outputPipe);
			// Opening a named pipe for writing can block until a reader attaches, so the output
			// pipe is opened before the input pipe.
			fw = new FileWriter(outputPipe);
			log_z("creating BufferedWriter");
			bw = new BufferedWriter(fw);
		} catch (IOException e) {
			// The harness cannot be driven without its pipes, so it ends, as run() does when
			// reading fails.
			Logger.log_e("unable to open output pipe: %s\n", e);
			System.exit(1);
		}
		log_z("creating BufferedReader");
		try {
			br = new BufferedReader(new FileReader(inputPipe));
		} catch (FileNotFoundException e) {
			Logger.log_e("unable to open input pipe: %s\n", e);
			System.exit(1);
		}
		log_z("done");
	}

	/**
	 * Reads lines from the input pipe and puts each one on the queue as an
	 * event. Exits the program if reading fails.
	 */
	@Override
	public void run() {
		Exception bomb = null;
		try {

			String line;
			// readLine returns null only at end of stream, when the writer closes the pipe; the
			// loop then ends with no error and no exit.
			while ((line = br.readLine()) != null) {

				Event event = new Event(line);
				// put blocks while a bounded queue is full, holding back further reads until a
				// consumer takes an event.
				queue.put(event);
			}
		} catch (IOException e) {
			bomb = e;
		} catch (InterruptedException e) {
			bomb = e;
			Thread.currentThread().interrupt();
		}

		if (bomb != null) {
			Logger.log_e("exception reading pipe: %s\n", bomb);
			// Any read or interrupt failure ends the whole test program with status 1.
			System.exit(1);
		}
	}

	/**
	 * Writes a string to the output pipe and flushes it.
	 */
	public void send(String outputString) {
		try {
			log_z("sending " + outputString);
			bw.write(outputString);
			bw.flush();
		} catch (IOException e) {
			Logger.log_e("exe: %s\n", e);
		}
	}
}
