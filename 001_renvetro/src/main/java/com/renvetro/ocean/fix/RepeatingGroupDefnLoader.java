package com.renvetro.ocean.fix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public class RepeatingGroupDefnLoader {
	
	public Map<String, RepeatingGroupDef> loadRepeatingGroupDef(InputStream stream){
		
		Map<String, RepeatingGroupDef> rgMap = new HashMap<String, RepeatingGroupDef>();
		Map<String, Integer> rgColumnMap = null;
		
		// Decodes with the platform default charset. The reader, and the stream with it, is closed
		// on every path.
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream))) {
			
			String line;
			RepeatingGroupDef groupDef = null;
			while ((line = bufferedReader.readLine()) != null) {
					
				String[] rgColumns = line.split("#");
				
				// first line is the header: column name -> column index
				if (rgColumnMap == null) {
					
					rgColumnMap = new HashMap<String, Integer>();
					for (int i = 0; i < rgColumns.length; i++) {
						
						rgColumnMap.put(rgColumns[i], i);
					}
					
					
					continue;
				}
				
				// A header name missing from the first line makes get return null and unboxing
				// throws; a row too short throws ArrayIndexOutOfBoundsException, and split drops
				// trailing empty columns.
				groupDef = new RepeatingGroupDef(rgColumns[rgColumnMap.get("OBJ_NM")], rgColumns[rgColumnMap.get("NAME")], 
						rgColumns[rgColumnMap.get("COUNTTAG")], 
						rgColumns[rgColumnMap.get("MEMBERTAG")].split(","), rgColumns[rgColumnMap.get("ROWSTARTTAG")],
						"null".equals(rgColumns[rgColumnMap.get("PARENTGROUP")]) ? null : rgColumns[rgColumnMap.get("PARENTGROUP")]);
				
				// A repeated group name replaces the earlier row.
				rgMap.put(groupDef.getRepetitionGroup(), groupDef);						
				
			}
			
		} catch (IOException e) {
			
			// A read error fails the load instead of returning only the rows read so far.
			throw new UncheckedIOException("Unable to read the repeating group definitions", e);
		}
		
		return rgMap;
	}

}
