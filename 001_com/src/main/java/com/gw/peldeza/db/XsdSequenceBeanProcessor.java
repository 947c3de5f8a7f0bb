/*
 * Maps each row to a bean of the requested type, then places it in a new instance of sequenceType
 * through the property named by setMethod, so callers receive wrapper objects.
 */
package com.gw.peldeza.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.WrapDynaBean;

public class XsdSequenceBeanProcessor extends XsdBeanProcessor {
	Class sequenceType;
	String setMethod;
	
	public XsdSequenceBeanProcessor(Class sequenceType, String setMethod) {
		this.sequenceType = sequenceType;
		this.setMethod = setMethod;
	}
	
	@Override
	public Object toBean(ResultSet rs, Class type) throws SQLException {
		Object obj = super.toBean(rs, type);
		Object sequence = newInstance(sequenceType);
		DynaBean wrapper = new WrapDynaBean(sequence);

		wrapper.set(setMethod, obj);
		return sequence;
	}

	/**
	 * Overridden so every row passes through this class's toBean and gets wrapped.
	 */
	public List toBeanList(ResultSet rs, Class type) throws SQLException {
		List results = new ArrayList();

		while (rs.next()) {
			results.add(this.toBean(rs, type));
		}

		return results;
	}
}
