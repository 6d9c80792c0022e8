package melvotra.gui;

public interface guiStatusMessageListener {
   void statusMessageChanged(String oldMessage, String newMessage);
}
