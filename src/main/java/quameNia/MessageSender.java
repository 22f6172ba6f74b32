/*
 * Posts the user's chat message with credentials and send=1 over the owner form's connection, then
 * shows the server's reply as an alert. The whole run locks the owner, so it cannot interleave
 * with other code that locks the form.
 */
package quameNia;

final class MessageSender extends Thread {

	private final SessionForm owner;

	MessageSender(SessionForm owner) {		
		this.owner = owner;
	}
	
	public final void run() {		
		synchronized (owner) { // the form's connection is shared with MessageReceiverThread
		owner.runConnect();
		String strRequest = "username=" + SessionForm.formEncode(owner.getGame().getName()) + "&password=" + SessionForm.formEncode(owner.getGame().getPassword()) + "&" + "send=1" + "&" + "text=" + SessionForm.formEncode(owner.getGame().getHttpSend().getMessageText());
		try {
			synchronized (this) {
				owner.setOutputStream(owner.getConnection().openDataOutputStream());
				owner.getOutputStream().write(strRequest.getBytes());
				owner.getOutputStream().flush();
	
				owner.setInputStream(owner.getConnection().openDataInputStream());
				int chars;
				String strResponse = "";
				while ((chars = owner.getInputStream().read()) != -1) {
					strResponse += (char) chars;
				}
	
				// Success is a case-insensitive whole-reply match and gets a short 500 ms alert.
				// Any other reply is shown as an error for three seconds.
				if (strResponse.equalsIgnoreCase("Message sent!")) {
	
					// Display alert:
					owner.showAlert("Message sent!", 500);
				} else {
					owner.showAlert("Error: " + strResponse, 3000);
				}
	
				owner.getOutputStream().close();
				owner.getInputStream().close();
	
				owner.getConnection().close();
			}
		} catch (Exception e) {
			owner.closeConnection();
			owner.showAlert("Could not send message!", 3000);
		}
		}
	}
}
