/*
 * Exception whose message also becomes a returnStatus XML element of type E, returned by
 * getOMElement.
 */
package com.gw.peldeza;

import org.apache.axiom.om.OMElement;

public class RawXMLReturnStatusException extends Exception {

	RawXMLReturnStatus returnStatus = null;
	
	public RawXMLReturnStatusException(String message){
		super(message);
		this.returnStatus = new RawXMLReturnStatus("E", message);
	}
	
	public OMElement getOMElement(){
		return this.returnStatus.getElement();
	}
}
