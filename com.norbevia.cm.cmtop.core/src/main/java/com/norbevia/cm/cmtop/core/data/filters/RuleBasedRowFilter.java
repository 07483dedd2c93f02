/*
 * Filters a CMTopRow by comparing one named column against a fixed operand, using an operator
 * string. evaluate picks a path from the operator and the column data type: text operators and
 * string columns compare upper-cased text, and other columns cast the row value and operand to
 * Long, Double or Date and compare them. validate checks that the schema has the column with the
 * same data type. getSummary renders "column operation operand". Unknown operators pass every row.
 */
package com.norbevia.cm.cmtop.core.data.filters;

import com.norbevia.cm.cmtop.core.data.CMTopConstants;
import com.norbevia.cm.cmtop.core.data.CMTopMasterRow;
import com.norbevia.cm.cmtop.core.data.CMTopRow;

import java.util.Date;

/**
 * RowFilter class that will use the operand to compare against the value of a
 * column in a row. If an unknown operation is chosen, it will evaluate to true
 */
public class RuleBasedRowFilter implements CMTopRowFilter {

	private String m_name;

	private String m_column;
	private String m_operation;
	private Object m_operand;
	/**
	 * Data type code checked against the CMTopConstants DATATYPEENUM values; it chooses the
	 * comparison path in evaluate and must match the schema for validate to succeed.
	 */
	private int m_colDataType;

	public RuleBasedRowFilter(String name, String column, String operation,
			Object operand, int dataType) {
		m_name = name;
		m_column = column;
		m_operation = operation;
		m_operand = operand;
		m_colDataType = dataType;

	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.cmtop.core.data.filters.CMTopRowFilter#getSummary()
	 */
	public String getSummary() {
		// Other operands, and Date operands on non-date columns, print through toString.
		String operandVal = m_operand.toString();
		// data type 3 is a date/time column; a string-based operation keeps its operand as text
		if ((m_colDataType == CMTopConstants.DATATYPEENUM_DATETIME_INT) && (m_operand instanceof Date)) {
			operandVal = CMTopConstants.DATETIME_FORMAT.format((Date) m_operand);
		}
		return new StringBuilder("").append(m_column).append(" ")
				.append(m_operation).append(" ").append(operandVal).toString();
	}

	/**
	 * True only when the column name exists and the schema reports the same data type for it; a
	 * matching name with another type fails.
	 */
	public boolean validate(CMTopMasterRow schema) {
		if (schema.containsColumnName(m_column)
				&& schema.getDataType(m_column) == m_colDataType) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For typed comparisons the operand must already be a Long, Double or Date matching the
	 * column, or the cast throws ClassCastException. A non-text operator on a column type other
	 * than long, double, date or string reaches the default branch and returns false.
	 */
	public boolean evaluate(CMTopRow row) throws ClassCastException,
			NumberFormatException {

		Object rowVal = row.getEntry(m_column);
		boolean result = false;
		if (isStringBasedOperation(m_operation)
				|| m_colDataType == CMTopConstants.DATATYPEENUM_STRING_INT) {
			String operandStringVal = m_operand.toString();
			String stringVal = rowVal.toString();
			// Date row values are formatted with DATETIME_FORMAT, so text operators match against
			// the displayed date text.
			if (m_colDataType == CMTopConstants.DATATYPEENUM_DATETIME_INT) {
				stringVal = CMTopConstants.DATETIME_FORMAT
						.format((Date) rowVal);
			}
			result = evaluateString(m_operation, stringVal, operandStringVal);
		} else {
			switch (m_colDataType) {
			case CMTopConstants.DATATYPEENUM_LONG_INT:
				long operandInt = ((Long) m_operand).longValue();
				long rowInt = ((Long) rowVal).longValue();
				result = evaluateLong(m_operation, rowInt, operandInt);
				break;
			case CMTopConstants.DATATYPEENUM_DOUBLE_INT:
				double operandDouble = ((Double) m_operand).doubleValue();
				double rowDouble = ((Double) rowVal).doubleValue();
				result = evaluateDouble(m_operation, rowDouble, operandDouble);
				break;
			case CMTopConstants.DATATYPEENUM_DATETIME_INT:
				Date operandDate = (Date) m_operand;
				Date rowDate = (Date) rowVal;
				result = evaluateDate(m_operation, rowDate, operandDate);
				break;
			default:
				break;

			}
		}
		return result;
	}

	/**
	 * These four operators force the text path even on numeric or date columns.
	 */
	private boolean isStringBasedOperation(String operator) {
		if ("contains".equals(operator) || "not contains".equals(operator)
				|| "starts with".equals(operator)
				|| "not starts with".equals(operator)) {
			return true;
		}
		return false;
	}

	/**
	 * Case is ignored by upper-casing both sides: row "Session-A" with "starts with" "sess"
	 * compares "SESSION-A" to "SESS" and passes. Ordering operators such as ">" are not handled
	 * here, so they reach the last branch and pass.
	 */
	private boolean evaluateString(String operator, String rowValue,
			String operand) {
		boolean result = true;
		rowValue = rowValue.toUpperCase();
		operand = operand.toUpperCase();
		if ("==".equals(operator)) {
			result = rowValue.equals(operand);
		} else if ("!=".equals(operator)) {
			result = !(rowValue.equals(operand));
		} else if ("contains".equals(operator)) {
			result = rowValue.indexOf(operand) != -1;
		} else if ("not contains".equals(operator)) {
			result = rowValue.indexOf(operand) == -1;
		} else if ("starts with".equals(operator)) {
			result = rowValue.startsWith(operand);
		} else if ("not starts with".equals(operator)) {
			result = !rowValue.startsWith(operand);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Any operator not listed below makes the row pass.
	 */
	private boolean evaluateLong(String operator, long rowValue, long operand) {
		boolean result = true;

		if ("==".equals(operator)) {
			result = rowValue == operand;
		} else if ("!=".equals(operator)) {
			result = rowValue != operand;
		} else if (">".equals(operator)) {
			result = rowValue > operand;
		} else if (">=".equals(operator)) {
			result = rowValue >= operand;
		} else if ("<".equals(operator)) {
			result = rowValue < operand;
		} else if ("<=".equals(operator)) {
			result = rowValue <= operand;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Same operators and fallback as evaluateLong, using primitive double comparison.
	 */
	private boolean evaluateDouble(String operator, double rowValue,
			double operand) {
		boolean result = true;
		if ("==".equals(operator)) {
			result = rowValue == operand;
		} else if ("!=".equals(operator)) {
			result = rowValue != operand;
		} else if (">".equals(operator)) {
			result = rowValue > operand;
		} else if (">=".equals(operator)) {
			result = rowValue >= operand;
		} else if ("<".equals(operator)) {
			result = rowValue < operand;
		} else if ("<=".equals(operator)) {
			result = rowValue <= operand;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * compareTo is positive when the row date is later than the operand, so ">" passes for later
	 * row times.
	 */
	private boolean evaluateDate(String operator, Date rowValue, Date operand) {
		boolean result = true;
		int r = rowValue.compareTo(operand);
		if ("==".equals(operator)) {
			result = r == 0;
		} else if ("!=".equals(operator)) {
			result = r != 0;
		} else if (">".equals(operator)) {
			result = (r > 0);
		} else if (">=".equals(operator)) {
			result = r >= 0;
		} else if ("<".equals(operator)) {
			result = (r < 0);
		} else if ("<=".equals(operator)) {
			result = r <= 0;
		} else {
			result = true;
		}
		return result;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public int getColDataType() {
		return m_colDataType;
	}

	/**
	 * Changing this after construction changes the path evaluate takes and the type validate
	 * accepts.
	 */
	public void setColDataType(int dataType) {
		this.m_colDataType = dataType;
	}

	public String getColumn() {
		return m_column;
	}

	public void setColumn(String column) {
		this.m_column = column;
	}

	public Object getOperand() {
		return m_operand;
	}

	/**
	 * Typed comparisons cast this object, so it has to match the column data type.
	 */
	public void setOperand(Object operand) {
		this.m_operand = operand;
	}

	public String getOperation() {
		return m_operation;
	}

	public void setOperation(String operation) {
		this.m_operation = operation;
	}

}
