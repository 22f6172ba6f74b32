package quameNia;

final class MessageReceiverThread extends Thread {

  private final SessionForm owner;

  MessageReceiverThread(SessionForm owner) {
    this.owner = owner;
  }

  public final void run() {
    try {
      do {

        String response = "";
        int ch;

        // The form's connection is shared with MessageSender: one request at a time.
        synchronized (owner) {
          owner.runConnect();

          if(owner.isStopped()) { // should exit thread
            owner.closeConnection();
            System.out.println("receiveMessage Thread exited!");
            break;
          }

          try {
            String request = "username="+SessionForm.formEncode(owner.getGame().getName())+"&password="+SessionForm.formEncode(owner.getGame().getPassword())+"&receive=1";

            owner.setOutputStream(owner.getConnection().openDataOutputStream());
            owner.getOutputStream().write(request.getBytes());
            owner.getOutputStream().flush();

            owner.setInputStream(owner.getConnection().openDataInputStream());
            // read input
            while ((ch = owner.getInputStream().read()) != -1) {
                response += (char) ch;
            }

            if(!response.equalsIgnoreCase("No text received")) {
              owner.setReceivedMessage(response);// we have a new message
              owner.getGame().getSpaceCanvas().requestMessage();
            }

            owner.getOutputStream().close();
            owner.getInputStream().close();
            owner.getConnection().close();
          } catch (Exception e) { // this request failed: the next round asks again
            owner.closeConnection();
          }

        }

        try {
          Thread.sleep(5000);
        } catch (Exception e) {}
      } while(true); // left only when the session is stopped

    } catch(Exception e) {
    }
    owner.getGame().setReceiveMessageThreadClosed();
  }

}
