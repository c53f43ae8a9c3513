/*
 * Scores how alike two JVar values are. Two numbers are compared by the ratio of their magnitudes.
 * Anything else gets a Jaro score on lowercased, space-collapsed text. When that score reaches
 * 0.55, it is averaged with a ratio of how complex both strings are.
 */
package selvoza.core.variable;

import selvoza.core.graphics.JConstants;

import processing.core.PVector;

class JaroSelvoza implements JConstants{
	public static double similarity(JVar o1, JVar o2) {
		if(o1.isNumber() && o2.isNumber()) {
			return numericSimilarity(o1.getDouble(), o2.getDouble());
		}
		
		return jaroSelvoza(o1.getString(), o2.getString());
	}
	
	private static double jaroSelvoza(String s, String t) {
	   
		s = trimSpace(s.toLowerCase());
		t = trimSpace(t.toLowerCase());
		
		int s_len = s.length();
		   
	   	int t_len = t.length();
	   	
	   	if(s_len == 0 && t_len == 0) 
	   		return 1;
	   	
	   	// Jaro match window: half the longer length minus one, and at least 0; for lengths 6 and 4
	   	// it is 6/2-1 = 2, so s[i] may pair with t[i-2..i+2].
	   	int match_distance = Integer.max(0, Integer.max(s_len, t_len)/2-1);
	
	   	boolean[] s_matches = new boolean[s_len];
	   	
	   	boolean[] t_matches = new boolean[t_len];
	   	
	   	int matches = 0;
	   	
	   	int transpositions = 0;
	
	   	for(int i = 0; i < s_len; i++){
	      	int start = Integer.max(0, i-match_distance);
	      
	      	int end = Integer.min(i+match_distance+1, t_len);
	
	      	for(int j = start; j<end; j++){
	         	if(t_matches[j]) continue;
	         
	         	if(s.charAt(i) != t.charAt(j)) continue;
	         
	         	s_matches[i] = true;
	         
	         	t_matches[j] = true;
	         
	         	matches++;
	         
	         	break;
	      	}
	   	}
	
	   	// No shared characters returns 0 early, which also avoids dividing by zero matches below.
	   	if(matches == 0) return 0;
	   
	   	int k = 0;
	   
	   	// k walks t's matched positions in order, so the n-th matched char of s meets the n-th
	   	// matched char of t; each mismatch is half a transposition.
	   	for(int i = 0; i < s_len; i++){
	      	if(!s_matches[i]) continue;
	      
	      	for(; !t_matches[k]; k++);
	      
	      	if(s.charAt(i) != t.charAt(k)) 
	      		transpositions++;
	      	k++;
	   	}
	   	
	   	
	   	double complexity = numericSimilarity(stringComplexity(s), stringComplexity(t));
	   	double selvoza= 0.0;
	   	// Sum of the three Jaro terms, range 0..3; "martha"/"marhta" gives 6/6+6/6+(6-1)/6 =
	   	// 2.833, so Jaro 0.944.
	   	double jaro = ((double)matches/s_len +
	                (double)matches/t_len +
	                (matches - transpositions/2.0) / matches);
	   
	    selvoza = jaro + complexity;
	   // Below 0.55 plain Jaro is returned; otherwise complexity (0..1) is added as a fourth term
	   // and the four are averaged.
	   if(jaro/3.0 < 0.55) {
		   return jaro/3.0;
	   }else {
		   return selvoza/4.0;
	   }
	   
	}
	
	/**
	 * Counts distinct characters, spaces included.
	 */
	private static int getStringSymbCount(String s) {
	  
		char symb;
		String distinct = "";
		boolean add = true;
		for(int i = 0; i < s.length(); i++) {
			
			symb = s.charAt(i);
			add = true;
			for(int j = 0; j < distinct.length(); j++) {
				if(symb == distinct.charAt(j)) {
					add = false;
				}
			}
			if(add) {
				distinct += s.charAt(i);
			}
			
		}
		
		return distinct.length();
	}
	
	private static float stringComplexity(String text) {
		text = trimSpace(text.toUpperCase());
		if(text.equals("")) return 0;
		
		String[] strArray = text.split(" ");
		int totalSym = getStringSymbCount(text);

		// Several words mean a single-space separator exists, so that symbol is not counted.
		if(strArray.length > 1) {
			totalSym--;
		}
	
		
		// The angle grows toward HALF_PI as words outnumber distinct symbols; map sends HALF_PI to
		// 0.01 and 0 to 1 before squaring.
		float angle = new PVector(totalSym,strArray.length).heading();
		return (float) sq(map(angle, HALF_PI, 0, 0.01, 1));
	}
	
	private static double numericSimilarity(double n1, double n2) {
		double min, max;
		min = Math.min(Math.abs(n1),Math.abs(n2));
		max = Math.max(Math.abs(n1),Math.abs(n2));
		// Two zeros count as identical; signs are ignored, so -3 and 3 score 1.
		if(max == 0) return 1;
		return  min/max;
	}
	
	/**
	 * Collapses runs of ' ' to one and drops leading and trailing ones; other whitespace is kept.
	 */
	private static String trimSpace(String text) {
		if(text.equals("")){
			return "";
		}

		String[] resArray = text.split(" ");
		StringBuilder builder = new StringBuilder();

		for(String s: resArray) {
			if(!s.equals("")) {
				builder.append( s).append(" ");
			}
		}

		if(builder.length() > 0) {
			builder.setLength(builder.length()-1);
		}

		return builder.toString();
	}
	
	/**
	 * Linear remap sending input x1 to x2 and y1 to y2.
	 */
	private static double map(double input,
            double x1, double y1, double x2, double y2)
	{
	double value = (input - x1) / (y1 - x1);
	return value * (y2 - x2) + x2;
	}
	
	private static double sq(double val) {
		return val*val;
	}
}
