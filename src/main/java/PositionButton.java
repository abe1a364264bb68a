/*
 * Button that also stores a row and column, set through setPosition after it is built.
 */
import javax.swing.JButton;

public class PositionButton extends JButton {
	int row;
	int column;
	public PositionButton(String sText){
		super(sText);
	}
	public void setPosition(int row, int column){
		this.row = row;
		this.column = column;
	}
	
}
