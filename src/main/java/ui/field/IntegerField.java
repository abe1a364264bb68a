package ui.field;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 *
 * 
 * An integer only field for changing integer values
 */
public class IntegerField extends JTextField {
	private Toolkit toolkit;
	private NumberFormat format;
	int minValue = 0;
	int maxValue = Integer.MAX_VALUE;

	/**
	 * constructor creates a default text field with initial value 0 and field
	 * size 4.
	 */
	public IntegerField() {
		super(4);
		toolkit = Toolkit.getDefaultToolkit();
		format = NumberFormat.getNumberInstance(Locale.US);
		format.setParseIntegerOnly(true);
		setValue(0);
		enableEvents(AWTEvent.FOCUS_EVENT_MASK);
	}

	/**
	 * constructor creates a default text field with specified initial value and
	 * field width.
	 * 
	 * @param value
	 *            initial value
	 * @param width
	 *            field width
	 */
	public IntegerField(int value, int width) {
		super(width);
		toolkit = Toolkit.getDefaultToolkit();
		format = NumberFormat.getNumberInstance(Locale.US);
		format.setParseIntegerOnly(true);
		setValue(value);
	}

	/**
	 * constructor creates a default text field with specified initial value,
	 * minimum and maximum value and default width 4.
	 * 
	 * @param value
	 *            initial value
	 * @param minVal
	 *            minimum value
	 * @param maxVal
	 *            maximum value
	 */
	public IntegerField(int value, int minVal, int maxVal) {
		super(4);
		setRange(value, minVal, maxVal);
	}

	/**
	 * constructor creates a default text field with specified initial value,
	 * minimum value and field width.
	 * 
	 * @param value
	 *            initial value
	 * @param width
	 *            field width
	 * @param minVal
	 *            minimum value
	 * @param maxVal
	 *            maximum value
	 */
	public IntegerField(int value, int width, int minVal, int maxVal) {
		super(width);
		setRange(value, minVal, maxVal);
	}

	/**
	 * sets up the number format, the range limits and the initial value,
	 * clamped to the range.
	 * 
	 * @param value
	 *            initial value
	 * @param minVal
	 *            minimum value
	 * @param maxVal
	 *            maximum value
	 */
	private void setRange(int value, int minVal, int maxVal) {
		toolkit = Toolkit.getDefaultToolkit();
		format = NumberFormat.getNumberInstance(Locale.US);
		format.setParseIntegerOnly(true);
		minValue = minVal;
		maxValue = maxVal;
		if (value < minVal)
			value = minVal;
		if (value > maxVal)
			value = maxVal;
		setValue(value);
	}

	/**
	 * sets the maximim integer value that the IntField model allow. If current
	 * value is greater then newMaxValue, then value is set to newMaxValue.
	 * 
	 * @param newMaxValue
	 *            the new maximumvalue (inclusive).
	 */
	public void setMaxValue(int newMaxValue) {
		maxValue = newMaxValue;
		if (getValue() > newMaxValue)
			setValue(newMaxValue);
	}

	/**
	 * sets the minimum integer value that the IntField model allow. If current
	 * value is less then newMinValue, then value is set to newMinValue.
	 * 
	 * @param newMinValue
	 *            the new minimum value (inclusive).
	 * @see #setMaxValue
	 */
	public void setMinValue(int newMinValue) {
		minValue = newMinValue;
		if (getValue() < newMinValue)
			setValue(newMinValue);
	}

	/**
	 * get the maxValue of the model.
	 * 
	 * @return maxValue the maximum value of the model
	 */
	public int getMaxValue() {
		return maxValue;
	}

	/**
	 * get the minValue of the model.
	 * 
	 * @return minValue the minimum value of the model
	 */
	public int getMinValue() {
		return minValue;
	}

	/**
	 * not supported, always throws; use getValue instead.
	 */
	public String getText() {
		throw new RuntimeException("getText() not supported by XIntegerField class!");
	}

	/**
	 * returns the current value of the model.
	 */
	public int getValue() {
		int retVal = 0;
		try {
			retVal = format.parse(super.getText()).intValue();
		} catch (ParseException e) {
		}
		return retVal;
	}

	/**
	 * sets the current value of the model.
	 * 
	 * @param value
	 *            the value of the model
	 */
	public void setValue(int value) {
		setText(format.format(value));
	}

	/**
	 * clears the model. Equivalent to setText("") return void
	 */
	public void clear() {
		setText("");
	}

	protected Document createDefaultModel() {
		return new IntegerFieldDocument(this);
	}

	public void processFocusEvent(FocusEvent evt) {
		try {
			int val = getValue();
			if (val > maxValue)
				setText(String.valueOf(maxValue));
			else if (val < minValue)
				setText(String.valueOf(minValue));
			super.processFocusEvent(evt);
		} catch (NullPointerException ex) {
		}
	}

	protected static class IntegerFieldDocument extends PlainDocument {
		final IntegerField owner;
		int count;

		protected IntegerFieldDocument(IntegerField field) {
			owner = field;
		}

		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
			char[] chars = str.toCharArray();
			char[] newChars = new char[chars.length];
			int i = 0;

			for (int j = 0; j < newChars.length; ++j) {
				if (Character.isDigit(chars[j]) || chars[j] == '-') {
					newChars[i++] = chars[j];
				}
			}
			super.insertString(offset, new String(newChars, 0, i), attr);
		}
	}
}
