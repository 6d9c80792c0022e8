package melvotra.scene3d.gui.materialdlg;

import java.io.File;

import melvotra.gui.ImageBtn;

/** Chooses the images of a material dialog's image buttons. */
public interface IImageBtnListener
{
   /** Sets the file (or folder) the image chooser starts from. */
   void setDefaultFile(File file);

   /** Lets the user choose a new image for imgBtn; returns false if the choice was cancelled. */
   boolean chooseNewImage(ImageBtn imgBtn, String name);
}
