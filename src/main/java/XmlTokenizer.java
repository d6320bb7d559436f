/**
 * Splits an XML string into one token per nextToken call, scanning forward from position up to
 * length and overwriting the public tokenType, tagName and text fields each time. Attributes of a
 * start tag go into a singly linked list that getAttribute searches, so they must be read before
 * the next call clears them. A call returns false at the end of input and on any markup it cannot
 * parse, and position stays where scanning stopped.
 */
public final class XmlTokenizer {
  private String source;
  /**
   * Head of the attribute list. Each new attribute is pushed on the front, so the list runs in
   * reverse document order.
   */
  private AttributeNode attributeList;
  private int attributeCount;
  
  public int tokenType;
  public String tagName;
  public String text;
  public boolean selfClosing;
  
  /**
   * position is the index of the next unread char. length bounds all scanning and may be less than
   * the source length.
   */
  public int position, length;
  
  public XmlTokenizer(String source, int length) {
    this.source = source;
    this.position = 0;
    this.length = length;
    this.attributeList = null;
    this.attributeCount = 0;
  }
  
  private void addAttribute(int start_name, int end_name, int start_value, int end_value) {
    if (source == null) return;

    AttributeNode attr;
    attr = new AttributeNode();
    attr.name = source.substring(start_name, end_name);
    attr.value = source.substring(start_value, end_value);
    attr.next = attributeList;
    attributeList = attr;
    attributeCount++;
  }
  
  // Token types: 1 start tag, 3 character data, 13 whitespace, 15 end tag, 17 <?xml ...?> directive
  public final boolean nextToken() {
    int start;
    // Fields are cleared first, so a false return leaves tokenType 0 and empty name and text.
    // selfClosing is not reset here and keeps its last value.
    tokenType = 0;
    tagName = text = "";
    attributeList = null;
    attributeCount = 0;
    // A null source, or a position at or past length, ends tokenizing.
    if (source == null || position >= length) return false;
    switch (source.charAt(position)) {
      case '\r':
      case '\n':
      case '\t':
      case ' ':
        // A run of CR, LF, tab and space becomes one whitespace token, ending at the first other
        // char or at length.
        start = position;
        do {
          if (source.charAt(position) != '\r' &&
              source.charAt(position) != '\n' &&
              source.charAt(position) != ' '  &&
              source.charAt(position) != '\t')
            break;
          position++;
        } while (position < length);
        text = source.substring(start, position);
        tokenType = 13;
        return true;

      case '<':
        position++;
        // A lone '<' at the end returns false after position has already moved past it.
        if (position >= length) return false;
        switch (source.charAt(position)) {
          // </tag>
          case '/':
            // Here position is on '/', so at least two more chars must follow. For "</a>" at
            // position 1, 4 - 1 = 3 passes.
            if ((length - position) > 2) {
              int end;
              position++;
              start = position;
              // The name runs until whitespace or '>'. Reaching '>' ends the tag at once: "</a>"
              // gives tagName "a" and leaves position after the '>'.
              while (source.charAt(position) != '\r' &&
                     source.charAt(position) != '\n' &&
                     source.charAt(position) != ' '  &&
                     source.charAt(position) != '\t') {
                if (source.charAt(position) == '>') {
                  end = position;
                  tagName = source.substring(start, end);
                  tokenType = 15;
                  position++;
                  return true;
                }
                position++;
                if (position == length) return false;
              }
              // Once whitespace ends the name, only more whitespace may come before '>'. Any other
              // char fails the token.
              end = position;
              do {
                if (source.charAt(position) == '>') {
                  tagName = source.substring(start, end);
                  tokenType = 15;
                  position++;
                  return true;
                }
                if (source.charAt(position) != '\r' &&
                    source.charAt(position) != '\n' &&
                    source.charAt(position) != ' '  &&
                    source.charAt(position) != '\t') return false;
                position++;
              } while (position != length);
              return false;
            }
            break;
          
          // <?xml ... ?>
          case '?':
            // The directive text runs from the first whitespace after "?xml" up to "?>". For
            // "<?xml v='1'?>" text is " v='1'", leading space kept.
            if ((length - position) > 5 &&
                source.charAt(position + 1) == 'x' &&
                source.charAt(position + 2) == 'm' &&
                source.charAt(position + 3) == 'l') {
              while (source.charAt(position) != '\r' &&
                     source.charAt(position) != '\n' &&
                     source.charAt(position) != ' ' &&
                     source.charAt(position) != '\t') {
                position++;
                if (position == length) return false;
              }
              start = position;
              while (position < (length - 1)) {
                if (source.charAt(position + 0) == '?' &&
                    source.charAt(position + 1) == '>') {
                  text = source.substring(start, position);
                  position += 2;
                  tokenType = 17;
                  return true;
                }
                position++;
              }
            }
            // A '?' that is not followed by "xml", or that has no closing "?>", falls through to
            // return false.
            break;
          
          // <tag ...>
          default:
            if ((length - position) > 2) {
              int end;
              start = position;
              while (source.charAt(position) != '\r' &&
                     source.charAt(position) != '\n' &&
                     source.charAt(position) != ' '  &&
                     source.charAt(position) != '\t') {
                // A '/' inside the name must be followed by '>' to make a self-closing tag, so
                // "<br/>" gives tagName "br". Otherwise the call fails.
                if (source.charAt(position) == '/') {
                  if ((length - position) > 1) {
                    end = position;
                    position++;
                    if (source.charAt(position) == '>') {
                      selfClosing = true;
                      tagName = source.substring(start, end);
                      tokenType = 1;
                      position++;
                      return true;
                    }
                  }
                  return false;
                } else if (source.charAt(position) == '>') {
                  selfClosing = false;
                  end = position;
                  tagName = source.substring(start, end);
                  tokenType = 1;
                  position++;
                  return true;
                }
                position++;
                if (position == length) return false;
              }
              // Whitespace ended the name, so tagName is set now, and the loop below reads
              // attributes until it finds "/>" or '>'.
              end = position;
              tagName = source.substring(start, end);
              tokenType = 1;

              while ((length - position) > 0) {
                int start_name, end_name, start_value_visual;
                
                do {
                  if (source.charAt(position) == '\r' ||
                      source.charAt(position) == '\n' ||
                      source.charAt(position) == ' '  ||
                      source.charAt(position) == '\t') 
                    this.position++;
                  else break;
                } while (position != length);
                // Input that ends in whitespace inside a tag fails, even though tokenType is
                // already 1.
                if (position == length) return false;
                
                if (source.charAt(position) == '/') {
                  if ((length - position) > 1) {
                    position++;
                    if (source.charAt(position) == '>') {
                      selfClosing = true;
                      position++;
                      return true;
                    }
                  }
                  return false;
                } else if (source.charAt(position) == '>') {
                  selfClosing = false;
                  position++;
                  return true;
                }
                start_name = position;

                // The name is everything up to '=', so whitespace before '=' stays part of the
                // name. A '>' before any '=' fails.
                while (source.charAt(position) != '=') {
                  if (source.charAt(position) == '>') return false;
                  position++;
                  if (position == length) return false;
                }
                end_name = position;
                char start_value_char;
                position++;
                if (position == length) return false;

                //search value start
                while (true) {
                  // Only whitespace may sit between '=' and the opening quote, which may be a
                  // double or a single quote.
                  if (source.charAt(position) == '"' ||
                      source.charAt(position) == '\'') break;
                  if (source.charAt(position) == '\r' ||
                      source.charAt(position) == '\n' ||
                      source.charAt(position) == ' '  ||
                      source.charAt(position) == '\t') {
                    position++;
                    if (position == length) return false;
                  } else return false;
                }
                start_value_char = source.charAt(position);
                start_value_visual = position;
                position++;
                if (position == length) return false;
                // The value ends at the next char that matches the opening quote, so the other
                // kind of quote may appear inside it. No escapes are handled.
                while (source.charAt(position) != start_value_char) {
                  position++;
                  if (position == length) return false;
                }
                position++;
                // Both quotes are excluded. For a='xy', the value starts one past the opening
                // quote and ends before the closing one, giving "xy".
                addAttribute(start_name, end_name,
                             start_value_visual + 1,
                             position - 1);
              }
            }
            break;
        }
        break;

      default:
        // Character data runs up to the next '<'. Text with no later '<' before length returns
        // false, so trailing text is never returned as a token.
        if (position < length) {
          start = position;
          while (source.charAt(position) != '<') {
            position++;
            if (position == length) return false;
          }
          text = source.substring(start, position);
          tokenType = 3;
          return true;
        }
        break;
    }
    return false;
  }

  /**
   * Matches the name exactly against the current token's attributes. A missing name gives an empty
   * string, the same as an empty value. With duplicate names, the later one in the document wins
   * because it sits nearer the front.
   */
  public final String getAttribute(String name) {
      AttributeNode attr = attributeList;
      while (attr != null) {
        if (attr.name != null && attr.name.equals(name)) return attr.value;
        attr = attr.next;
      }
      return "";
  }

  /**
   * One attribute of the current start tag, linked to the attribute that was read before it.
   */
  private static final class AttributeNode {
    public String name, value;
    public AttributeNode next;
  }
}
