/*
 * Plain node filled by the XML splitter. Kind -1 marks an opening tag and 0 a closing one. The
 * links join siblings and tag pairs.
 */
package app.download.schedule;

public class ElementNode {
	public String name;
	public int nameLength;
	public String value;
	public int valueLength;
	public int kind;
	public int selfClosingFlag;
	
	char[]			source;
	int 			offset;
	public ElementNode next;
	public ElementNode parent;
	public ElementNode firstChild;
	public ElementNode closingNode;
	public ElementNode openingNode;
}
