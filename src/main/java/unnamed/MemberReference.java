/*
 * Splits a selector string into an optional class name, member name, suffix and argument list in
 * one pass, recording whether each part is present. A '#' switches collection to the member, a '.'
 * to the suffix, and each ':' opens a new argument; other characters go to whichever buffer is
 * active. Equality compares the source text and the parent chain, not the parsed parts.
 */
package unnamed;

import java.util.Vector;

/**
 * Split node selector into elements.
 */
public final class MemberReference {
  private boolean classPresent = false;
  private boolean memberPresent = false;
  private boolean suffixPresent = false;
  private boolean argumentsPresent = false;
  /**
   * Optional outer reference, compared recursively by equals.
   */
  public MemberReference parent;
  private String source;
  private String className;
  private String memberName;
  private String suffix;
  private String[] arguments;

  public MemberReference(String source) {
    this.source = source;
    StringBuffer classBuffer = new StringBuffer();
    StringBuffer memberBuffer = new StringBuffer();
    StringBuffer suffixBuffer = new StringBuffer();
    Vector argumentBuffers = new Vector();
    // Characters before the first separator go to the class name.
    StringBuffer currentBuffer = classBuffer;

    // Trace: "Foo#bar.baz:1:2" gives class "Foo", member "bar", suffix "baz" and arguments "1" and
    // "2". A repeated '#' resumes the same member buffer, so "a#b#c" gives member "bc", while each
    // ':' always starts a new argument.
    for (int i = 0; i < source.length(); i++) {
      char ch = source.charAt(i);

      switch (ch) {
      case ':':
        currentBuffer = new StringBuffer();
        argumentBuffers.addElement(currentBuffer);
        break;

      case '#':
        currentBuffer = memberBuffer;
        break;

      case '.':
        currentBuffer = suffixBuffer;
        break;

      default:
        currentBuffer.append(ch);
      }
    }

    // An empty part counts as absent and its field stays null, so "#x" has no class name.
    classPresent = classBuffer.length() != 0;

    if (classPresent) {
      className = classBuffer.toString();
    }

    memberPresent = memberBuffer.length() != 0;

    if (memberPresent) {
      memberName = memberBuffer.toString();
    }

    suffixPresent = suffixBuffer.length() != 0;

    if (suffixPresent) {
      suffix = suffixBuffer.toString();
    }

    int argumentCount = argumentBuffers.size();
    // Empty arguments still count, so "a:" has one argument, "".
    argumentsPresent = argumentCount != 0;

    if (argumentsPresent) {
      this.arguments = new String[argumentCount];

      for (int j = 0; j < argumentCount; j++) {
        this.arguments[j] = argumentBuffers.elementAt(j).toString();
      }
    }
  }

  /**
   * Null gives false, and a non-null argument of another type makes the cast throw
   * ClassCastException. Two references are equal when both parents are null or the parents are
   * equal, and their source strings match.
   */
  public final boolean equals(Object other) {
    boolean equal = true;

    if (other != this) {
      MemberReference memberSpec = (MemberReference) other;

      if (memberSpec != null) {
        equal = (parent == null && memberSpec.parent == null) || (parent != null && parent.equals(memberSpec.parent));
        equal = equal && source.equals(memberSpec.source);
      } else {
        equal = false;
      }
    }

    return equal;
  }

  public final boolean hasClassName() {
    return this.classPresent;
  }

  public final boolean hasMemberName() {
    return this.memberPresent;
  }

  public final boolean hasSuffix() {
    return this.suffixPresent;
  }

  public final boolean hasArguments() {
    return this.argumentsPresent;
  }

  public final String getClassName() {
    return this.className;
  }

  public final String getMemberName() {
    return this.memberName;
  }

  public final String getSuffix() {
    return this.suffix;
  }

  public final String[] getArguments() {
    return this.arguments;
  }

  public final String toString() {
    StringBuffer sb = new StringBuffer("");
    // Absent class, member and suffix parts print as "null".
    sb.append(className).append("~").append(memberName).append("-").append(suffix).append("-").append(StringSplitter.join(arguments));
    return sb.toString();
  }
}
