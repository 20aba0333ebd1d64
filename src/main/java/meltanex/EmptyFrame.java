package meltanex;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/** Пустой фрейм для отображения панели ввода ключа */
public class EmptyFrame extends JFrame{
  private ActivationPanel panel;

  public EmptyFrame(Checker c, String product) {
    setUndecorated(true);
    setSize(0, 0);
    setIconImage(new ImageIcon(MultiServerForm.PATH + "icons" + System.getProperty("file.separator") + "medium.png").getImage());
    setVisible(true);
  
    panel = new ActivationPanel(c, product);
    panel.setParentFrame(this);
    panel.setVisible(true);
  }

  /** Возвращает панель ввода ключа из данного фрейма */
  public ActivationPanel getPanel() {
    return panel;
  }
}
