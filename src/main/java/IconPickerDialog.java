/*
 * Shows a modal dialog with one icon button for each non-null entry in MainWin's product image
 * array. The dialog's size follows MainWin's screenSize code: 1 gives 800x480, 2 gives 800x600, 3
 * gives 1024x600, anything else 640x480. Because the dialog is modal, the setVisible call that
 * ends the constructor blocks until a button disposes it. Callers can therefore read
 * MainWin.instance.currentImageIndex as soon as the constructor returns.
 */
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;

public class IconPickerDialog extends JDialog{

	private IconPickerDialog.ButtonListener listener = new IconPickerDialog.ButtonListener();
	
	public IconPickerDialog(Frame frame) {
		super(frame, true);
		
		if(MainWin.instance.screenSize == 1) 
			this.setSize(800, 480);
		else if(MainWin.instance.screenSize == 2) 
			this.setSize(800, 600);
		else if(MainWin.instance.screenSize == 3) 
			this.setSize(1024, 600);
		else 
			this.setSize(640, 480);
		
		this.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER));	
		
		AbstractButton button;
		int i = 0;
		
		while( i < MainWin.instance.IMAGE_COUNT ) {
			if(MainWin.instance.productImages[i] != null ) {
				button = new JButton();
				button.setMargin(new Insets(0, 0, 0, 0));
				// The array index travels as the action command string and is parsed back in
				// ButtonListener.
				button.setActionCommand(i + "");
				button.setIcon(MainWin.instance.productImages[i]);
				button.addActionListener(listener);		
				this.getContentPane().add(button);
			}

			i++;
		}	
		
		this.setVisible(true);
	}


	  class ButtonListener implements ActionListener {
		    public void actionPerformed(ActionEvent e) {
		    	MainWin.instance.toolkit.beep();
		      	// Only a click sets the index, so closing the dialog another way leaves
		      	// currentImageIndex unchanged.
		      	MainWin.instance.currentImageIndex = Integer.valueOf(e.getActionCommand()).intValue();	        	        	       
		      	IconPickerDialog.this.dispose();
		      	
		    }
		  }


}
