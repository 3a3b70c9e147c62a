package uk.co.pellator.config.view;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import uk.co.pellator.webepggrabber.Grabber;

import xmltv.Programme;

/**
 * Data model for TV listings containing the EPG data for each TV programme
 */

public class GrabberTestTableModel extends AbstractTableModel {
	private static final SimpleDateFormat DAY_ONLY = new SimpleDateFormat("EEE MMM d yyyy");
	private static final SimpleDateFormat TIME_ONLY = new SimpleDateFormat("h:mm a");
	private ArrayList<Programme> programmeList;

	public GrabberTestTableModel() {
		programmeList = new ArrayList<Programme>();
	}
	public void setProgrammes(List<Programme> pList) {
		programmeList.clear();
		programmeList.addAll(pList);
		fireTableDataChanged();
	}

	public int getRowCount() {
		return programmeList.size();
	}

	public int getColumnCount() {
		// Must match the five names in getColumnName.
		return 5;
	}

	@Override
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
			case 0 : return "Start Day";
			case 1 : return "Start time";
			case 2 : return "Stop time";
			case 3 : return "Title";
			case 4 : return "Description";
		}
		return null;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Programme programme = programmeList.get(rowIndex);
		// A start or stop time that cannot be parsed leaves its cells empty instead of failing the
		// row.
		Date start = null;
		try {
			start = convertTime(programme.getStart());
		} catch (ParseException e) {
		}
		Date stop = null;
		try {
			stop = convertTime(programme.getStop());
		} catch (ParseException e) {
		}
		switch (columnIndex) {
		case 0 : 
			if (start != null) {
				return DAY_ONLY.format(start);
			}
			return null;
		case 1 : 
			if (start != null) {
				return TIME_ONLY.format(start);
			}
			return null;
		case 2 : 
			if (stop != null) {
				return TIME_ONLY.format(stop);
			}
			return null;
		case 3 : 
			// Only the first title and description are shown. Each programme has a title; the
			// description is optional.
			return programme.getTitle().get(0).getvalue();
		case 4 : 
			return programme.getDesc().isEmpty() ? null : programme.getDesc().get(0).getvalue();
		}
		return null;
	}
	
	/**
	 * Parses the time with its zone offset, so that it is shown in the local zone.
	 */
	private Date convertTime(String xmlTvTime) 
			throws ParseException {
		return Grabber.START_STOP_FORMAT.parse(xmlTvTime);
	}
	public void clear() {
		programmeList.clear();
		fireTableDataChanged();
	}

}
