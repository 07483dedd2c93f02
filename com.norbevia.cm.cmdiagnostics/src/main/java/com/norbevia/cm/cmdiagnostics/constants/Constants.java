/*
 * Shared keys and numbers for request kinds, time units, measure kinds, counter types and report
 * formats, plus a check of which counter types can be graphed.
 */
package com.norbevia.cm.cmdiagnostics.constants;

public class Constants {
	
		//Types of requests for templates/measures
		public static final String USER = "User";
		public static final String COMPONENT = "Component";
		public static final String REQUEST = "Request";
		public static final String COMMAND = "Command";
		
		//Time Units
		public static final long SECOND = 1000;
		/**
		 * Values are in milliseconds: MINUTE is 60,000 and HOUR is 3,600,000.
		 */
		public static final long MINUTE = SECOND*60;
		public static final long HOUR = MINUTE*60;
		
		//Measure types
		public enum MeasureType {
			Measure,
			Template
		};
		
		//Counter types
		public static final String COUNTER_TYPE_MINMAX = "MinMax";
		public static final String COUNTER_TYPE_ACCUMULATING = "Accumulating";
		public static final String COUNTER_TYPE_TOPTEN = "TopTen";
		public static final String COUNTER_TYPE_ALLINONE = "AllInOne";

		/**
		 * True only for MinMax and Accumulating. TopTen, AllInOne, null and any other string give
		 * false, and the match is case-sensitive.
		 */
		public static boolean isCounterTypeReadyToGraph(final String counterType) {
			if(COUNTER_TYPE_MINMAX.equals(counterType) || COUNTER_TYPE_ACCUMULATING.equals(counterType)) {
				return true;
			}
			else {
				return false;
			}
		}
		
		//Report Formats
		public static final String FORMAT_XML = "XML";
		public static final String FORMAT_CSV = "CSV";
		/**
		 * readyToGraphReport passes this to ReportRequest as the report format.
		 */
		public static final String FORMAT_READY_TO_GRAPH = "readyToGraph";
}
