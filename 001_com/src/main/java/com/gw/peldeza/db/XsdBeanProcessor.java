/*
 * Row-to-bean processor used by the query helpers that adds Calendar support: a non-null column
 * bound to a Calendar property is read as a timestamp and converted; every other type goes to the
 * default dbutils conversion.
 */
package com.gw.peldeza.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.dbutils.BeanProcessor;
import org.apache.commons.dbutils.RowProcessor;

public class XsdBeanProcessor extends BeanProcessor implements RowProcessor {
	@Override
	protected Object processColumn(ResultSet rs, int index, Class propType)
			throws SQLException {
		// SQL NULL maps to null for object properties; primitives fall through to the default
		// handling.
		if (!propType.isPrimitive() && rs.getObject(index) == null) {
			return null;
		}
		if (propType.equals(Calendar.class)) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(rs.getTimestamp(index).getTime());
			return cal;
		} else {
			return super.processColumn(rs, index, propType);
		}
	}

	@SuppressWarnings("unchecked")
	public Map toMap(ResultSet resultSet) {
		return Collections.EMPTY_MAP;
	}

	public Object[] toArray(ResultSet resultSet) {
		Object[] result = {};
		return result;
	}

	@Override
	public Object toBean(ResultSet rs, Class type) throws SQLException {
		return super.toBean(rs, type);
	}
}
