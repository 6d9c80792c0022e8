package melvotra.gui;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.image.IImage;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

/**
 * Button showing a thumbnail of an image; observers are told when the image changes.
 */
public class ImageBtn extends JButton implements IObservable {
   private static final long serialVersionUID = 1L;
   private final ObservableProxy d_observers = new ObservableProxy(this);
   private IImage d_image;

   public ImageBtn() {
      setPreferredSize(new Dimension(64, 64));
      setText(Intl.intl("None"));
   }

   public IImage getImage() {
      return d_image;
   }

   public void setImage(IImage image) {
      if (image == d_image) {
         return;
      }
      d_image = image;
      setIcon(null);
      setText(image == null ? Intl.intl("None") : "");
      setToolTipText(image == null ? null : image.getFilename());
      if (image != null) {
         Dimension size = getPreferredSize();
         guiUtil.getBufferedImage(image)
               .thenAccept(img -> SwingUtilities.invokeLater(() -> showThumbnail(image, img, size)));
      }
      d_observers.modified(image);
   }

   private void showThumbnail(IImage image, BufferedImage img, Dimension size) {
      if (image != d_image || img == null) {
         return;
      }
      double scale = Math.min((size.width - 8) / (double) img.getWidth(), (size.height - 8) / (double) img.getHeight());
      setIcon(new ImageIcon(img.getScaledInstance(Math.max(1, (int) (img.getWidth() * scale)),
            Math.max(1, (int) (img.getHeight() * scale)), Image.SCALE_SMOOTH)));
   }

   @Override
   public void addObserver(IObserver observer, boolean weakRef) {
      d_observers.addObserver(observer, weakRef);
   }

   @Override
   public void deleteObserver(IObserver observer) {
      d_observers.deleteObserver(observer);
   }
}
