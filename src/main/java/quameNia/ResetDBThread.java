/*
 * Sends one reset request for the player's account and reads the reply to its end without using
 * it. markReady(true) is called on both the success and the exception path.
 */
package quameNia;

final class ResetDBThread extends Thread {

  private final SessionForm owner;

  ResetDBThread(SessionForm owner) {
    this.owner = owner;
  }

  public final void run() {
    try {
      owner.runConnect();

      synchronized (this) {

        String response = "", request = "username=" + SessionForm.formEncode(owner.getGame().getName()) + "&password=" + SessionForm.formEncode(owner.getGame().getPassword()) + "&reset=1&beta=1";
        int ch;

        owner.setOutputStream(owner.getConnection().openDataOutputStream());
        owner.getOutputStream().write(request.getBytes());
        owner.getOutputStream().flush();

        owner.setInputStream(owner.getConnection().openDataInputStream());
        while ((ch = owner.getInputStream().read()) != -1) {
          response += (char) ch;
        }

        owner.getOutputStream().close();
        owner.getInputStream().close();
        owner.getConnection().close();

        owner.markReady(true);
      }
    } catch (Exception e) { // some reason - data cannot be found or transmitted
        // A failure still marks the owner ready, after closing the connection.
        owner.closeConnection();
        owner.markReady(true);
    }
  }
}
