package com.evlador.parser;

import com.evlador.parser.commonslangrepackaged.StringUtils;
import com.evlador.parser.logger.Log;
import com.evlador.parser.model.Hand;
import com.evlador.parser.model.Result;
import com.evlador.parser.parsingsupport.exceptions.CardsUnknownException;
import com.evlador.parser.parsingsupport.exceptions.HandWithoutHeroException;
import com.evlador.parser.parsingsupport.exceptions.ParserErrorReporter;
import com.evlador.parser.parsingsupport.tokens.Token;
import com.evlador.parser.parsingsupport.tokens.TokenType;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HandParser {

	public interface HandHandler {
		void handle(Hand hand);
	}

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	public static final int MAXIMUM_ERROR_COUNT_PER_FILE = 5;
	protected int ERROR_COUNT = 0;
	private final File file;
	private final LineNumberReader reader;
	private Token nextToken = new Token(TokenType.UNKNOWN, "");
	private int lineNumber = 0;
	private StringBuilder handHistoryText = new StringBuilder();
	private Hand previousHand = null;

	protected volatile boolean isRunItTwice = false;
	protected volatile boolean clearRunItTwiceHand = false;
	protected volatile Hand runItTwiceSecondHand = null;
	protected volatile int showdownCurrentNumber = -1;
	protected Map<Integer, List<Result>> showdownPlayerResultsMap = new HashMap<>();

	public HandParser(Reader reader, File file) {
		this.file = file;
		this.reader = new LineNumberReader(reader);
	}

	// parses all hands and passes each one to the handler
	public void parse(HandHandler handler) {
		ERROR_COUNT = 0;
		boolean errorFound = false;
		try {
			do {
				// throw away all until finding a game declaration (unless coming out of an error)
				if (!errorFound) {
					skipUntil(TokenType.GAME_DECLARATION, TokenType.EOF);
				} else {
					// have already read a GAME_DECLARATION from skipUntil below, must bypass
					readNextToken();
					skipUntil(TokenType.GAME_DECLARATION, TokenType.EOF);
					errorFound = false;
				}

				clearHandHistory();
				handHistoryText.append(getNextToken().getText());
				handHistoryText.append(LINE_SEPARATOR);

				try {
					Hand hand = parseNextHand();
					if (hand != null) {
						storePreviousHand(hand);
						handler.handle(hand);
					} else if (hasNext()) {
						readNextToken();
					}
				} catch (Exception e) {
					if (e instanceof HandWithoutHeroException) {
						Log.warning("Skipping hand without hero on table: "
								+ (!StringUtils.isBlank(e.getMessage()) ? e.getMessage() : "N/A"));
					} else if (e instanceof CardsUnknownException) {
						Log.warning("Skipping hand without dealt cards: "
								+ (!StringUtils.isBlank(e.getMessage()) ? e.getMessage() : "N/A"));
					} else {
						if (file != null) {
							errorFound = true;
							ERROR_COUNT++;
							String message = "Unable to parse " + file + " line " + lineNumber + ": " + e.getMessage();
							ParserErrorReporter.reportError(file.getAbsolutePath(), message, lineNumber,
									(previousHand != null ? previousHand.getPokerNetwork() : null), previousHand);
						} else {
							// give up after MAXIMUM_ERROR_COUNT_PER_FILE errors,
							// otherwise log the error and continue with the next hand
							errorFound = true;
							ERROR_COUNT++;
							if (ERROR_COUNT >= MAXIMUM_ERROR_COUNT_PER_FILE) {
								throw e;
							} else {
								Log.error(e);
							}
						}
					}
				}
			} while (hasNext() && !Thread.currentThread().isInterrupted());
		} catch (Exception e) {
			Log.error(e);
			e.printStackTrace();
		}
	}

	public Hand getPreviousHand() {
		return previousHand;
	}

	public void storePreviousHand(Hand hand) {
		previousHand = hand;
	}

	protected void clearHandHistory() {
		this.handHistoryText = new StringBuilder();
	}

	public final List<Hand> parse() {
		List<Hand> list = new ArrayList<>();
		parse(list::add);
		return list;
	}

	/**
	 * Reads and returns only the first Hand hand found in the hand history.
	 */
	public Hand parseFirst() {
		readNextToken();
		int count = 0;
		do {
			try {
				return parseNextHand();
			} catch (HandWithoutHeroException e) {
				Log.warning("Skipped hand without hero: " + e.getMessage());
			} catch (CardsUnknownException e) {
				Log.warning("Skipped hand without dealt cards: " + e.getMessage());
			}
		} while (count < 3);
		return null;
	}

	/**
	 * Intended to be called by parse() functions
	 * 
	 * @return the next hand from the stream, or null at the end.
	 * @throws HandWithoutHeroException
	 */
	protected abstract Hand parseNextHand() throws HandWithoutHeroException, CardsUnknownException;

	protected abstract void readNextToken();

	protected final void appendToHandHistory(String line) {
		handHistoryText.append(line);
		handHistoryText.append(LINE_SEPARATOR);
	}
	
	protected boolean hasNext() {
		return (runItTwiceSecondHand != null || getNextToken().getType() != TokenType.EOF);
	}

	protected final void skipUntil(TokenType... tokenTypes) {
		while (!arrayContains(tokenTypes, getNextToken().getType())) {
			readNextToken();
		}
	}

	private static boolean arrayContains(TokenType[] array, TokenType objectToFind) {
		for (int i = 0; i < array.length; i++) {
			if (objectToFind.equals(array[i])) {
				return true;
			}
		}
		return false;
	}

	// if we need to see the line number
	protected final void incrementLineNumber() {
		lineNumber++;
	}

	protected final int getLineNumber() {
		return lineNumber;
	}

	protected final StringBuilder getHandHistoryText() {
		return handHistoryText;
	}

	protected LineNumberReader getReader() {
		return reader;
	}

	protected final String readNextLine() {
		try {
			return reader.readLine();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected final File getFile() {
		return file;
	}

	protected Token getNextToken() {
		return nextToken;
	}

	protected void setNextToken(Token nextToken) {
		this.nextToken = nextToken;
	}

}
