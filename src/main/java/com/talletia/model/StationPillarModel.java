/*
 * Plain holder for one station pillar's identifiers, bicycle presence and status codes.
 */
package com.talletia.model;

public class StationPillarModel {
	public String id;
	public boolean hasBicycle;
	public int status;
	public int mgrBoxStatus;
	public int bicycleStatus;
	public String bpillarNo;
	public String mgrBoxNo;
	public String msgBox;
}
