package cfdp.client;

import cfdp.engine.ID;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Map;

/**
 * Helpers for parsing node IDs and loading node definitions.
 *
 */
public class NodeUtil {
	
	static final int BASE_PORT = 5000;    // default port is this plus the last ID component
	
	/**
	 * Parse an ID into an integer array.
	 * @param str - the ID portion of the node definition
	 * @return the integers
	 */
	public static int[] parseID(String str) {
		String[] strs = str.split("\\.");
		int[] ids = new int[strs.length];
		for (int i = 0; i < strs.length; i++) {
			try {
				ids[i] = Integer.parseInt(strs[i]);
			} catch (NumberFormatException e) {
				ids = null;
				break;
			}
		}
		return ids;
	}
	
	public static ID makeID(String str) {
		ID id = null;
		int[] ints = parseID(str);
		// "." splits into no components, so it also yields null.
		if (ints != null && ints.length != 0) {
			id = ID.create(ints);
		}
		return id;
	}
	
	public static NodeInfo makeDefaultNode(ID id) {
		NodeInfo node = new NodeInfo();
		node.id = id;
		// The ID must have at least one component. For example, 1.2.3 gets port 5003.
		node.port = NodeUtil.BASE_PORT + id.get(id.getLength()-1);
		return node;
	}
	
	/**
	 * Load node definitions from a file.
	 * @param str - the filename
	 * @param nodes - the map to use
	 */
	public static boolean load(String str, Map<ID,NodeInfo> nodes) {
		boolean success = false;
		try ( 
			LineNumberReader reader = new LineNumberReader(new FileReader(str));
		) {
			String line;
			
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] tmp = line.split("\\s+");
				if (tmp.length < 1) {
					Logger.log_e("bad node definition: \'" + line + "\'\n");
					break;	
				} else {
					ID id = makeID(tmp[0]);
					if (id == null) {
						Logger.log_e("invalid node ID \'" + tmp[0] + "\'\n");
						break;
					} else {
						int index = 1;
						NodeInfo node = makeDefaultNode(id);
						while (index < tmp.length) {
							String option = tmp[index];
							if (option.startsWith("port=")) {
								Integer port = parseInt(option.substring(5));
								if (port == null) {
									Logger.log_e("invalid option \'" + option + "\'\n");
									break;
								} else {
									node.port = port.intValue();
								}
							} else if (option.startsWith("host=")) {
								node.host = option.substring(5);
							} else {
								Logger.log_e("invalid option \'" + option + "\'\n");
								break;
							}
							++index;
						}
						if (index < tmp.length) {
							break;	// an invalid option fails the load, as an invalid ID does
						}

						nodes.put(node.id,node);
					}
				}				
			}
			// Line is null only when the loop reached end of file. An early break leaves it
			// non-null.
			if ( line == null) {
				success = true;
			}
		} catch (IOException e) {
			Logger.log_e(e.toString() + "\n");
		}
		
		return success;
	}
	
	/**
	 * Returns null after logging when the text is not an int.
	 */
	static Integer parseInt(String str) {
		Integer num = null;
		try {
			num = Integer.parseInt(str);  
		} catch (NumberFormatException e) {
			Logger.log_e("invalid number \'" + str + "\'\n");
		}
		return num;
	}
}
