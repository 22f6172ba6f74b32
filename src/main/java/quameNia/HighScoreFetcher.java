/*
 * Runs on its own thread to fetch a user's account statistics over the owner form's connection. It
 * calls runConnect, shows a waiting form and posts a form-encoded request with name, password and
 * flags. It then reads the whole reply and either alerts on a known error text or splits the reply
 * on plus signs into six fields shown in a form. Both forms route their done command to the
 * options form. The streams are stored on the owner and read back from it. Any exception closes
 * the owner's connection, reports an error, resumes the main thread and then sleeps three seconds.
 */
package quameNia;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * Fetches the high score for a specific user.
 */

final class HighScoreFetcher extends Thread {

	private final SessionForm owner;
	
	HighScoreFetcher(SessionForm owner) {		
		this.owner = owner;
	}
	
	/**
	 * Establishes a connection to the webserver, sends the username and
	 * password to the server to fetch user account data and high
	 * score data.
	 */
	public final void run() {
		// Must run before getConnection is used below, because the streams are opened on the
		// connection it prepares.
		owner.runConnect();
		String strRequest = "username=" + SessionForm.formEncode(owner.getGame().getName())
		+ "&password=" + SessionForm.formEncode(owner.getGame().getPassword())
		+ "&highscore=1"
		+ "&beta=1";
		try {
			synchronized (this) {
	
				Form srvCmd = new Form("Receiving data");
				srvCmd.append("Please wait to receive the account information");
				srvCmd.addCommand(OptionsForm.doneCommand); // back to Options after a refusal
				srvCmd.setCommandListener(owner.getGame().getOptionsForm());
				Display.getDisplay(owner.getGame()).setCurrent(srvCmd);
	
				// The request is written and flushed before the input stream is opened, so the
				// whole body is sent before the reply is read.
				owner.setOutputStream(owner.getConnection().openDataOutputStream());
				owner.getOutputStream().write(strRequest.getBytes());
				owner.getOutputStream().flush();
																					
				owner.setInputStream(owner.getConnection().openDataInputStream());
				String strResponse = "";
				int chars;
				// Reads one byte at a time until the server ends the stream. Each byte is cast
				// straight to a char, so multibyte characters are not decoded.
				while ((chars = owner.getInputStream().read()) != -1) {
					strResponse += (char) chars;
				}
	
				// Only an exact, case-insensitive match of the whole reply counts as one of these
				// errors.
				if (strResponse.equalsIgnoreCase("Invalid username")) {
			
					// Display alert:
					owner.showAlert("Invalid username! Make sure the username and password are correct!", 2000);
				} else if (strResponse.equalsIgnoreCase("Invalid High Score number")) {
	
					// Display alert:
					owner.showAlert("Internal error! Try again later.", 2000);
				} else {
	
					String highScore = null;
					String powerups = null;
					String livesLost = null;
					String secondsPlayed = null;
					String secondsPlayedAll = null;
					String rank = null;
	
					// Each flag records that its field was found. ll and rc are set together once
					// the fifth plus sign is found.
					boolean hs = false;
					boolean pb = false;
					boolean sp = false;
					boolean ll = false;
					boolean sa = false;
					boolean rc = false;
	
					// The fields of the response are separated by plus signs.
					final byte[] strBytes = strResponse.getBytes();
	
					int i = 0;
					// Each later search starts one past the previous plus sign. For
					// "1200+3+95+4000+2+7" the fields are score 1200, powerups 3, last session 95
					// s, all sessions 4000 s, lives lost 2 and rank 7. Rank takes everything after
					// the fifth plus sign. If any separator is missing, the later loops do not run
					// or find nothing, and their flags stay false.
					for (i = 0; i < strBytes.length; i++) {
						if (strBytes[i] == '+') {
	
							highScore = strResponse.substring(0, i);
							hs = true;
							break;
						}
					}
					
					int j = 0;
					for (j = i + 1; j < strBytes.length; j++) {
						if (strBytes[j] == '+') {
							powerups = strResponse.substring(i + 1, j);
							pb = true;
							break;
						}
					}
					
					int k = 0;
					for (k = j + 1; k < strBytes.length; k++) {
						if (strBytes[k] == '+') {
							secondsPlayed = strResponse.substring(j + 1, k);
							sp = true;
							break;
						}
					}
					
					int l = 0;
					for (l = k + 1; l < strBytes.length; l++) {
						if (strBytes[l] == '+') {
							secondsPlayedAll = strResponse.substring(k + 1, l);
							sa = true;
							break;
						}
					}
					
					int m = 0;
					for (m = l + 1; m < strBytes.length; m++) {
						if (strBytes[m] == '+') {
							livesLost = strResponse.substring(l + 1, m);
							rank = strResponse.substring(m + 1, strResponse.length());
							ll = true;
							rc = true;
							break;
						}
					}
	
					// Fails whenever the reply has fewer than five plus signs.
					if (hs && pb && sp && sa && ll && rc) {
						
						// --- Process secondsPlayed ---
						int allSeconds = Integer.parseInt(secondsPlayed);
						// Splits the seconds into h:m:s. For example, 3725 gives 1 hour, 125
						// seconds left, then 2 minutes and 5 seconds, shown as "01:02:05". A
						// non-numeric field makes parseInt throw, which leads to the catch block.
						final int secPlayHour = allSeconds / 3600;
						allSeconds -= secPlayHour * 3600;
	
						final int secPlayMin = allSeconds / 60;
						allSeconds -= secPlayMin * 60;
						final int secPlaySec = allSeconds;
	
						// Pads each part to two digits. Values of 10 and above are printed
						// unchanged, so 100 hours shows as "100".
						String hourPrefix = "";
						if (secPlayHour < 10) {
	
							hourPrefix = "0";
						} else {
	
							hourPrefix = "";
						}
						final String hourText = hourPrefix + String.valueOf(secPlayHour) + ":";
	
						String minutePrefix = "";
						if (secPlayMin < 10) {
	
							minutePrefix = "0";
						} else {
	
							minutePrefix = "";
						}
						final String minuteText = minutePrefix + String.valueOf(secPlayMin) + ":";
	
						String secondPrefix = "";
						if (secPlaySec < 10) {
	
							secondPrefix = "0";
						} else {
	
							secondPrefix = "";
						}
						final String secondText = secondPrefix + String.valueOf(secPlaySec);
	
						// --- Process secondsPlayedAll ---
						int allSeconds2 = Integer.parseInt(secondsPlayedAll);
						// The same h:m:s conversion, applied to the total time over all sessions.
						final int secPlayHour2 = allSeconds2 / 3600;
						allSeconds2 -= secPlayHour2 * 3600;
	
						final int secPlayMin2 = allSeconds2 / 60;
						allSeconds2 -= secPlayMin2 * 60;
						final int secPlaySec2 = allSeconds2;
	
						String allHourPrefix = "";
						if (secPlayHour2 < 10) {
	
							allHourPrefix = "0";
						} else {
	
							allHourPrefix = "";
						}
						final String allHourText = allHourPrefix + String.valueOf(secPlayHour2) + ":";
	
						String allMinutePrefix = "";
						if (secPlayMin2 < 10) {
	
							allMinutePrefix = "0";
						} else {
	
							allMinutePrefix = "";
						}
						final String allMinuteText = allMinutePrefix + String.valueOf(secPlayMin2) + ":";
	
						String allSecondPrefix = "";
						if (secPlaySec2 < 10) {
	
							allSecondPrefix = "0";
						} else {
	
							allSecondPrefix = "";
						}
						final String allSecondText = allSecondPrefix + String.valueOf(secPlaySec2);
	
						// --------------------------------------------------------------
	
						// Create Form object displaying user data:
						final String adminText = "Name: " + owner.getGame().getName() + "\n" + "Score: " + highScore + "\n" + "Powerups taken: " + powerups + "\n" + "Lives lost: " + livesLost + "\n" + "Last session: " + hourText + minuteText + secondText + "\n" + "All sessions: " + allHourText + allMinuteText + allSecondText + "\n" + "Rank: " + rank;
						// Shows the statistics with a done command that returns control to the
						// options form.
						final Form adminList = new Form("User information:");
						adminList.append(adminText);
						adminList.addCommand(OptionsForm.doneCommand);
						adminList.setCommandListener(owner.getGame().getOptionsForm());
	
						// Set adminList screen:
						Display.getDisplay(owner.getGame()).setCurrent(adminList);
					} else {
						// A reply that is neither a known error nor five-separator data is shown
						// raw to the user.
						owner.showAlert(strResponse, 2000);
					}
				}
			}
	
			// Closes the output stream, the input stream and then the connection only on the
			// success path. The catch block uses closeConnection instead.
			owner.getOutputStream().close();
			owner.getInputStream().close();
	
			owner.getConnection().close();
		} catch (Exception e) {
			// Closes the connection first, then reports the error, then lets the main thread
			// continue.
			owner.closeConnection();
			owner.getGame().errorMsg("Could not retrieve HighScore");
			owner.getGame().getMainThread().resumeAfterError();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException inter) {
			}
		}
	}
}
