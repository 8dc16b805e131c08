/*
 * Copies a message onto an Apache HTTP request, escapes XML text, and holds a small XML reader.
 * tokenize splits char arrays at a delimiter into linked Token lists. parseElement uses it to turn
 * text into a flat linked list of opening and closing ElementNodes. validateTree pairs those tags
 * with a stack and sets the parent, child and partner links. findContent then cuts one element's
 * raw text out of its source array. The comparison helpers return 0 for a match and 1 otherwise.
 */
package app.download.schedule;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Stack;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.entity.StringEntity;

public class HttpMessageUtils {

	/**
	 * Adds, rather than sets, one header per key of the message's header table, so headers already
	 * on the request stay. The body is attached as a StringEntity only for requests that can
	 * enclose an entity; for other requests it is left off.
	 */
	public static void applyToRequest(HttpMessage httpMessage, HttpRequest httpRequest) {
		Enumeration<String> headersEnum = httpMessage.headers.keys();
		while (headersEnum.hasMoreElements()) {
			String headerName = headersEnum.nextElement();
			httpRequest.addHeader(headerName, httpMessage.getHeader(headerName));
		}

		if (httpMessage.body != null) {
			if (httpRequest instanceof HttpEntityEnclosingRequest) {
				try {
					StringEntity entity = new StringEntity(httpMessage.getBody());
					((HttpEntityEnclosingRequest) httpRequest).setEntity(entity);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static String escapeXml(String src) {
		// "&" goes first. Otherwise the entities added below would be escaped again: "<" -> "&lt;"
		// -> "&amp;lt;".
		String retval = src.replace("&", "&amp;");
		retval = retval.replace("<", "&lt;");
		retval = retval.replace(">", "&gt;");
		retval = retval.replace("\"", "&quot;");
		retval = retval.replace("'", "&apos;");
		return retval;
	}
	
	public static String unescapeXml(String src) {
		String retval = src.replace("&lt;", "<");
		retval = retval.replace("&gt;", ">");
		retval = retval.replace("&quot;", "\"");
		retval = retval.replace("&apos;", "'");
		// "&amp;" goes last, so "&amp;lt;" becomes "&lt;" and not "<".
		retval = retval.replace("&amp;", "&");
		return retval;
	}
	
	/**
	 * Case-sensitive check of the first length chars of both strings. It returns 1 when either
	 * string is shorter than length; for example ("!DOCTYPE", "!", 1) gives 0.
	 */
	public static int regionEquals(String a, String b, int length) {
		return a.regionMatches(false, 0, b, 0, length) ? 0 : 1;
	}
	
	/**
	 * Copies the whole array into a String, then applies regionEquals to its first length chars.
	 */
	public static int startsWithAt(char[] a, String b, int length) {
		return regionEquals(String.copyValueOf(a), b, length) == 0 ? 0 : 1;
	}
	
	public static int indexOfWhitespace(char[] a, int length) {
		for (int i = 0; i < length; ++i) {
			if (a[i] == '\r' || a[i] == '\n' ||
					a[i] == '\t' || a[i] == ' ') {
				return i;
			}
		}
		return -1;
	}
	
	public static char[] copyFrom(char[] src, int offset) {
		String str = String.copyValueOf(src, offset, src.length - offset);
		return str.toCharArray();
	}

	/**
	 * substringOffset serves as the number of chars compared: the first substringOffset chars of
	 * substring are checked against value starting at offset. The result is false at once when
	 * that number exceeds count.
	 */
	public static boolean matchesAt(char[] value, int offset, int count,
			char[] substring, int substringOffset) {
		if (substringOffset > count) return false;
		for (int i = 0; i < substringOffset; ++i) {
			if (value[offset + i] != substring[i]) {
				return false;
			}
		}
		return true;
	}
	
	public static void releaseTokens(Segment segment) {
	}
	
	/**
	 * Each delimiter match closes one token, and a final token after the last match is always
	 * added, so empty input still yields one empty token. Every token has its own char copy, its
	 * length, the source array and its absolute start in it. For example "a<bc" split on "<" gives
	 * "a" at 0 and "bc" at 2, while "<a" gives "" and "a".
	 */
	public static Segment tokenize(char[] chars, int offset, int count,
			char[] delimiter, int delimiterLength) {
		
		Segment segment = new Segment();
		segment.start = null;
		segment.length = 0;
		
		String str = new String(chars, offset, count);
		
		// parallelOffset is the token start inside chars; iTok is the same start inside str, which
		// begins at the original offset.
		int parallelOffset = offset;
		int iTok = 0, length = 0;
		Token token;
		
		for (int end = offset + count; offset < end; ++offset) {
			if (matchesAt(chars, offset, count,
					delimiter, delimiterLength)) {
				token = new Token();
				String substr = new String(str.substring(iTok, iTok + length));
				token.chars = substr.toCharArray();
				token.length = length;
				token.next = null;
				token.source = chars;
				token.offset = parallelOffset;
				
				if (segment.start != null) {
					segment.end.next = token;
				} else {
					segment.start = token;
				}
				segment.end = token;
				segment.length++;

				parallelOffset += length + delimiterLength;
				iTok += length + delimiterLength;
				
				// Together with the loop's ++offset, this steps over the rest of a multi-char
				// delimiter.
				offset += delimiterLength - 1;
				length = 0;
			} else {
				++length;	
			}
		}
		
		token = new Token();
		String substr = new String(str.substring(iTok, iTok + length));
		token.chars = substr.toCharArray();
		token.length = length;
		token.next = null;
		token.source = chars;
		token.offset = parallelOffset;
		if (segment.start != null) {
			segment.end.next = token;
		} else {
			segment.start = token;
		}
		segment.end = token;
		segment.length++;
		
		return segment;
	}

	/**
	 * Splits XML text into a flat list of opening and closing element nodes.
	 * Self-closing elements get an extra closing node after them.
	 */
	public static ElementNode parseElement(char[] chars, int offset, int length) {		
		// Text before the first '<' is skipped. With no '<' at all, a node with a null name is
		// returned, which validateTree rejects with -1.
		while (length > 0 && chars[offset] != '<') {
			offset++; length--;
		}
		if (length == 0) return new ElementNode();
		
		ElementNode firstInTree = null, previous = null, current;

		// Each token is the text after one '<' up to the next '<', tag and following text
		// together.
		Segment segment = tokenize(chars, offset, length,
				"<".toCharArray(), 1);
		Token token = segment.start;
		int beginOpen = 0;
		int ignoreUntil = 0;
		
		for ( ; token != null; token = token.next) {
			if (token.length == 0) continue;
			
			sort:
			{
				if (startsWithAt(token.chars, "?", 1) == 0) {
					break sort;
				}
				if (token.offset <= ignoreUntil) break sort;
				
				// For a comment, ignoreUntil moves past "-->" when the marker is in the same
				// token, else only 3 chars past the token start. Later tokens starting at or
				// before it are skipped.
				if (token.length > 3 && startsWithAt(
						token.chars, "!--", 3) == 0) {
					int closeIndex = String.copyValueOf(
							token.chars, 0, token.length).indexOf("-->");
					if (closeIndex <= 0) {
						closeIndex = 3;
					}
					else closeIndex += 3;
					ignoreUntil = token.offset + closeIndex;
					break sort;
				}

				beginOpen = 0;
				int selfClosing = 0;
				Segment segTag;

				// No leading '/' means an opening tag (kind -1), which is self-closing when its
				// text before the first '>' ends in '/'. Closing tags lose the '/' and their
				// offset moves one forward.
				if (startsWithAt(token.chars, "/", 1) != 0) {
					beginOpen = -1;

					// tokenize up until the first '>' tag, to get the
					// first part of the tag
					segTag = tokenize(token.chars, 0, token.length,
							">".toCharArray(), 1);

					if (segTag.start.length > 0
							&& segTag.start.chars[segTag.start.length - 1] == '/') {
						selfClosing = -1;
					}		
				}
				else {
					token.chars = copyFrom(token.chars, 1);
					token.length -= 1;
					token.offset += 1;
					
					// tokenize up until the first '>' tag, to get the
					// first part of the tag
					segTag = tokenize(token.chars, 0, token.length,
							">".toCharArray(), 1);				
				}
				// The first word of the tag, up to whitespace, is split on ':'. From "s:Body
				// xmlns:s=..." value gets "s" and name gets "Body".
				length = indexOfWhitespace(segTag.start.chars, segTag.start.length);
				
				Segment firstWord = tokenize(segTag.start.chars, 0,
						length == -1 ? segTag.start.length : length,
						":".toCharArray(), 1);

				char [] elemValue = null;
				char [] elemName = null;
				int elemNameLength = 0, elemValueLength = 0;
				if (firstWord.length == 1) {
					elemName = firstWord.start.chars;
					elemNameLength = firstWord.start.length;
					elemValue = null;
				} else {
					elemValue = firstWord.start.chars;
					elemValueLength = firstWord.start.length;
					elemName = firstWord.start.next.chars;
					elemNameLength = firstWord.start.next.length;
				}
				
				releaseTokens(firstWord);

				// The name is cut at the first space, '/', '>' or whitespace after its first char,
				// so "br/" yields "br" and is marked self-closing.
				for (int i = 0; i < elemNameLength; ++i) {
					if ((elemName[i] == ' ' || elemName[i] == '/' || elemName[i] == '>'
							|| elemName[i] == '\t' || elemName[i] == '\r' || elemName[i] == '\n' ) && i != 0) {
						elemNameLength = i;
						if (elemName[i] == '/' )selfClosing = -1;
						break;
					}
				}
				if (elemNameLength == 0) {
					releaseTokens(segTag);
					break sort;
				}
				
				current = new ElementNode();
				current.name = String.copyValueOf(elemName, 0, elemNameLength);
				current.nameLength = elemNameLength;
				current.kind = beginOpen;

				if (elemValue != null) {
					current.value = String.copyValueOf(elemValue, 0, elemValueLength);
					current.valueLength = elemValueLength;
				}
				// If opening node, then set offset as one forward of
				// the delimiter
				// If closing node then set offset to one behind the
				// delimiter
				
				if (beginOpen == 0) {
					// A closing node's offset steps back from its token start to the first char
					// that is not '<', which is the '/'. An opening node uses the token start plus
					// the start of the text after its '>'.
					int closeOffset = token.offset;
					while (token.source[--closeOffset] == '<') { }
					
					current.offset = closeOffset;
					current.source = token.source;
				} else {
					current.offset = segTag.end.offset + token.offset;
					current.source = token.source;
				}
				
				if (previous == null) {
					firstInTree = current;
				} else {
					previous.next = current;
				}

				// A self-closing tag gets a synthetic closing node (kind 0, same name, prefix and
				// offset) linked right after it. That node becomes previous, so the next tag
				// attaches after it.
				if (selfClosing != 0) {
					previous = new ElementNode();
					previous.name = String.copyValueOf(elemName, 0, elemNameLength);
					previous.nameLength = elemNameLength;

					if (elemValue != null) {
						previous.value = String.copyValueOf(elemValue, 0, elemValueLength);
						previous.valueLength = elemValueLength;
					}

					previous.offset = current.offset;

					// create an artificial secondary node as closing
					current.selfClosingFlag = -1;
					current.next = previous;
				} else
					previous = current;

				releaseTokens(segTag);
			}
		}

		releaseTokens(segment);		
		return firstInTree;
	}

	/* @returns 0 on success, -1 for error, -2 for mismatch opens/closes, -3 for extra open tags
	 */
	public static int validateTree(ElementNode node) {
		Stack<ElementNode> stack = new Stack<ElementNode>();
		ElementNode openingNode;
		int result = 0;

		for ( ; node != null; node = node.next) {
			if (node.name == null) return -1;

			// Names starting with '!', such as "!DOCTYPE", are unlinked: the stack top skips over
			// them and the walk resumes from it. With an empty stack they are simply passed over.
			if (regionEquals(node.name, "!", 1) == 0) {
				openingNode = stack.empty() ? null : stack.peek();
				if (openingNode != null) {
					// ignore from this node to the next node
					openingNode.next = node.next;
					node = openingNode;
				}
				continue;
			}
			
			if (node.kind != 0) {
				node.parent = stack.empty() ? null :
					stack.peek();

				// opening node
				stack.push(node);
			} else {
				// closing node
				openingNode = stack.empty() ? null : stack.pop();
				if (openingNode == null) {
					result = -1;
					break;
				}

				if (openingNode.nameLength != node.nameLength ||
						regionEquals(openingNode.name, node.name, node.nameLength) != 0)
				{
					// error if names don't match
					result = -2;
					break;
				}
				
				// firstChild is set only when the node after the opening tag is another opening
				// tag, not this closing one.
				ElementNode nextNode = openingNode.next;
				if (nextNode != null && nextNode != node && nextNode.kind != 0) {
					openingNode.firstChild = nextNode;
				}
				
				openingNode.closingNode = node;
				node.openingNode = openingNode;
			}
		}
		
		// Leftover open tags override an earlier break. For "<a><b></a>" the mismatch sets -2, yet
		// a stays on the stack, so -3 comes back.
		if (!stack.empty()) {
			stack.clear();
			return -3;
		}

		return result;
	}

	/**
	 * @return 0 on error, length of content otherwise
	 */
	public static int findContent(ElementNode node, String[] content) {
		// Pushes opening tags and pops once per closing tag. When the pop yields the starting node
		// and the names match, content[0] takes the text between the pair. For "x<a>hi</a>" the
		// opening offset is 4 and the closing offset is 7, so the length is 7-4-1=2, giving "hi".
		// content needs at least one slot.
		Stack<ElementNode> stack = new Stack<ElementNode>();
		content[0] = null;

		ElementNode rootNode = node;
		for ( ; node != null; ) {
			if (node.kind != 0) {
				stack.push(node);
			}
			node = node.next;
			if (node == null) break;
			if (node.kind == 0 && stack.pop() == rootNode) {
				if (node.nameLength != rootNode.nameLength ||
						regionEquals(node.name, rootNode.name, rootNode.nameLength) != 0) {
					continue;
				}
				
				int length = (node.offset - rootNode.offset - 1);
				
				// A clamped zero returns 0 like the failure case, but with content[0] set to an
				// empty string.
				if (length < 0 ) 
					length = 0;
				
				content[0] = new String(rootNode.source, rootNode.offset, length);
				return length;
			}
		}
		stack.clear();
		return 0;
	}
}
