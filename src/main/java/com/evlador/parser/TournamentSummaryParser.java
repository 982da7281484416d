/*
 * Pulls tournament summaries one at a time from a subclass's summaryDeclaration until it returns
 * null, then either collects them into a list or passes each to a handler. On a failed parse it
 * reports the file and the current line count, logs the error, and rethrows it as a
 * ParserException. Subclasses advance that count through incrementLineNumber.
 */
package com.evlador.parser;

import com.evlador.parser.logger.Log;
import com.evlador.parser.model.TournamentSummary;
import com.evlador.parser.parsingsupport.exceptions.ParserErrorReporter;
import com.evlador.parser.parsingsupport.exceptions.ParserException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class TournamentSummaryParser {

	public interface TournamentSummaryHandler {

		void handle(TournamentSummary hand);

	}

	private final File file;

	private int lineNumber = 0;

	protected TournamentSummaryParser(File file) {
		this.file = file;
	}

	// if we need to see the line number
	protected final void incrementLineNumber() {
		lineNumber++;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Wraps the exception unless it already is a ParserException. Reporting is skipped when file
	 * is null.
	 */
	public final TournamentSummary parseNext() {
		try {
			return summaryDeclaration();
		} catch (Exception e) {
			if (file != null)
				ParserErrorReporter.reportError(file.getAbsolutePath(),
						"Unable to parse " + file + " line " + lineNumber + ": " + e.getMessage(), lineNumber, null, null);
			Log.error(e);
			if (e instanceof ParserException)
				throw (ParserException) e;
			else
				throw new ParserException(e);
		}
	}

	protected abstract TournamentSummary summaryDeclaration();

	public List<TournamentSummary> parseAll() {
		List<TournamentSummary> list = new ArrayList<TournamentSummary>();
		TournamentSummary parse;
		// A null result ends the loop. A thrown exception propagates out, and the summaries
		// collected so far are lost.
		while ((parse = parseNext()) != null) {
			list.add(parse);
		}
		return list;
	}

	public void parseAll(TournamentSummaryHandler handler) {
		TournamentSummary parse = null;
		try {
			// Also stops once the current thread is interrupted, without clearing its flag.
			while ((parse = parseNext()) != null && !Thread.currentThread().isInterrupted()) {
				handler.handle(parse);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null) {
				String message = "Unable to parse " + file + " line " + lineNumber + ": " + e.getMessage();
				ParserErrorReporter.reportError(file.getAbsolutePath(), message, lineNumber,
						parse != null ? parse.getPokerNetwork() : null, null);
			}
			Log.error(e);
		}
	}

}
