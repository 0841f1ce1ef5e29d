/*
 * Plain data holder for a team's name, ids and codes plus a favourite flag; toString returns the
 * name, so lists of these objects display it.
 */
package com.brivovex.mobile.android.gameday.models;

public class TeamModel {
	public String teamName;
	public String teamId;
	public String clubId;
	public String teamCode;
	public String teamShortname;
	public boolean favTeam = false;

	public TeamModel() {
	}

	public TeamModel(String name, String id, String clubId, String tcode, String tshort) {
		this.teamName = name;
		this.teamId = id;
		this.clubId = clubId;
		this.teamCode = tcode;
		this.teamShortname = tshort;
	}

	@Override
	public String toString() {
		return teamName;
	}
}
