package ui.field;

import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 *
 * A double only field for changing double values
 */
public class DoubleField extends JTextField {
	double minValue = 0;
	double maxValue = Integer.MAX_VALUE;
	private int scale = 100000;
	private int decimalPlaces = 5;

	/**
	 * Creates a default field
	 */
	public DoubleField() {
		super(4);
		setValue(0.0);
	}

	/**
	 * Creates a default field with a number of decimal places
	 * 
	 * @param decimalPlaces
	 *            number of decimal places
	 */
	public DoubleField(int decimalPlaces) {
		super(4);
		this.decimalPlaces = decimalPlaces;
		scale = (int) Math.pow(10, decimalPlaces);
		setValue(0.0);
	}

	/**
	 * Creates a field with initial value and size
	 * 
	 * @param value
	 *            initial value
	 * @param size
	 *            field size in columns
	 */
	public DoubleField(double value, int size) {
		super(size);
		setValue(value);
	}

	/**
	 * Creates a default width field, sets initial value and range limits
	 * 
	 * @param value
	 *            initial value
	 * @param min
	 *            minimal value
	 * @param max
	 *            maximum value
	 */
	public DoubleField(double value, double min, double max) {
		super(4);
		setRange(value, min, max);
	}

	/**
	 * Creates a field with given size, sets initial value and range limits
	 * 
	 * @param value
	 *            initial value
	 * @param size
	 *            field size in columns
	 * @param min
	 *            minimal value
	 * @param max
	 *            maximum value
	 */
	public DoubleField(double value, int size, double min, double max) {
		super(size);
		setRange(value, min, max);
	}

	/**
	 * Creates a field with given size and decimal places, sets initial value and
	 * range limits
	 * 
	 * @param value
	 *            initial value
	 * @param size
	 *            field size in columns
	 * @param min
	 *            minimal value
	 * @param max
	 *            maximum value
	 * @param decimalPlaces
	 *            number of decimal places
	 */
	public DoubleField(double value, int size, double min, double max, int decimalPlaces) {
		super(size);
		this.decimalPlaces = decimalPlaces;
		scale = (int) Math.pow(10, decimalPlaces);
		setRange(value, min, max);
	}

	/**
	 * Sets the range limits and the initial value, clamped to the range
	 * 
	 * @param value
	 *            initial value
	 * @param min
	 *            minimal value
	 * @param max
	 *            maximum value
	 */
	private void setRange(double value, double min, double max) {
		minValue = min;
		maxValue = max;
		if (value < min)
			value = min;
		if (value > max)
			value = max;
		setValue(value);
	}

	/**
	 * Sets new maxiumum value.
	 * 
	 * @param newMaxValue
	 *            new maximum value
	 */
	public void setMaxValue(double newMaxValue) {
		maxValue = newMaxValue;
		if (getValue() > newMaxValue)
			setValue(newMaxValue);
	}

	/**
	 * Sets new minimum value
	 * 
	 * @param newMinValue
	 *            new minimum value
	 */
	public void setMinValue(double newMinValue) {
		minValue = newMinValue;
		if (getValue() < newMinValue)
			setValue(newMinValue);
	}

	/**
	 * Returns current field maximum value
	 * 
	 * @return field maximum value
	 */
	public double getMaxValue() {
		return maxValue;
	}

	/**
	 * Returns current field minimum value
	 * 
	 * @return field minimum value
	 */
	public double getMinValue() {
		return minValue;
	}

	/**
	 * Not supported, always throws; use getValue instead
	 */
	public String getText() {
		throw new RuntimeException("getText() not supported by XDoubleField class!");
	}

	/**
	 * Returns current field value
	 * 
	 * @return field value
	 */
	public double getValue() {
		double val = 0;
		try {
			val = Double.parseDouble(super.getText());
		} catch (NumberFormatException ex) {
		}
		return val;
	}

	private double truncate(double val) {
		return (double) (long) (val * scale) / (double) scale;
	}

	/**
	 * Sets new field value
	 * 
	 * @param value
	 *            new field value
	 */
	public void setValue(double value) {
		String textValue = String.valueOf(truncate(value));
		int i = textValue.indexOf(".");
		if (i < 0)
			i = textValue.indexOf(",");

		if (i >= 0) {
			while (textValue.length() <= i + decimalPlaces)
				textValue = new StringBuffer(String.valueOf(textValue)).append("0").toString();
		}

		setText(textValue);
		setCaretPosition(0);
	}

	/**
	 * Clears the field
	 */
	public void clear() {
		setText("");
	}

	protected Document createDefaultModel() {
		return new DoubleFieldDocument(this);
	}

	public void processFocusEvent(FocusEvent evt) {
		try {
			double val = getValue();
			if (val > maxValue) {
				setText(String.valueOf(truncate(maxValue)));
			} else if (val < minValue) {
				setText(String.valueOf(truncate(minValue)));
			}
			super.processFocusEvent(evt);
		} catch (NullPointerException ex) {
		}
	}

	protected static class DoubleFieldDocument extends PlainDocument {
		final DoubleField owner;
		double lastValue;

		protected DoubleFieldDocument(DoubleField field) {
			owner = field;
		}

		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
			try {
				Double.parseDouble(str);
				super.insertString(offset, str, attr);
			} catch (NumberFormatException ex) {
				if (str.equalsIgnoreCase("-"))
					super.insertString(offset, str, attr);
				else if (str.equalsIgnoreCase("."))
					super.insertString(offset, str, attr);
			}
		}
	}
}
