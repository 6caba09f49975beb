/*
 * Plain holder pairing a credited name with its part name.
 */
package com.velnemex.fransat.model;

public class TVProgramCredit {


	public String name;
	public String partName;
	

}
