/*
 * Builds, once in the constructor, an Axiom element returnStatus with namespace-free type and desc
 * children; getElement returns that same element on each call.
 */
package com.gw.peldeza;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

public class RawXMLReturnStatus {
	OMElement element = null;
	
	public RawXMLReturnStatus(String type, String message){
		
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMNamespace ns = null;
		
		this.element = factory.createOMElement("returnStatus", ns);
		OMElement typeElement = factory.createOMElement("type", ns);
		typeElement.setText(type);
		OMElement descElement = factory.createOMElement("desc", ns);
		descElement.setText(message);
		
		// Appended in this order, so type precedes desc in the output.
		this.element.addChild(typeElement);
		this.element.addChild(descElement);
	}
	
	/**
	 * @return the element
	 */
	public OMElement getElement() {
		return element;
	}
}
