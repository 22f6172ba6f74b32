package quameNia;

final class MessageReceiverThread extends Thread {

  private final SessionForm f;

  MessageReceiverThread(SessionForm owner) {
    this.f = owner;
  }

  public final void run() {
    try {
      do {

        String temp = "";
        int ch;

        // The form's connection is shared with MessageSender: one request at a time.
        synchronized (f) {
          SessionForm.runConnect(f);

          if(SessionForm.isStopped(f) == true) { // should exit thread
            f.closeConnection();
            System.out.println("receiveMessage Thread exited!");
            break;
          }

          try {
            String inData = "username="+SessionForm.formEncode(SessionForm.getGame(f).getName())+"&password="+SessionForm.formEncode(SessionForm.getGame(f).getPassword())+"&receive=1";

            SessionForm.setOutputStream(f, SessionForm.getConnection(f).openDataOutputStream());
            SessionForm.getOutputStream(f).write(inData.getBytes());
            SessionForm.getOutputStream(f).flush();

            SessionForm.setInputStream(f, SessionForm.getConnection(f).openDataInputStream());
            // read input
            while ((ch = SessionForm.getInputStream(f).read()) != -1) {
                temp += (char) ch;
            }

            if(!temp.equalsIgnoreCase("No text received")) {
              SessionForm.setCoopName(f, temp);// we have a new message
              SessionForm.getGame(f).getSpaceCanvas().requestMessage();
            }

            SessionForm.getOutputStream(f).close();
            SessionForm.getInputStream(f).close();
            SessionForm.getConnection(f).close();
          } catch (Exception e) { // this request failed: the next round asks again
            f.closeConnection();
          }

        }

        try {
          Thread.sleep(5000);
        } catch (Exception e) {}
      } while(true); // left only when the session is stopped

    } catch(Exception e) {
    }
    SessionForm.getGame(f).setReceiveMessageThreadClosed();
  }

}
