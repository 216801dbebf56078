/*
 * Holds one function with its decorated name, plain name and DLL name, all set once by the
 * constructor and only read afterwards.
 */
package ch.fennotec.j2eif.model.utilities;

public class DllFunction {
  
  private String decoratedName;
  private String plainName;
  private String dllName;

  public DllFunction(String decoratedName,String plainName,String dllName) {
    this.decoratedName=decoratedName;
    this.plainName=plainName;
    this.dllName=dllName;
  }

  public String getDecoratedName() {
    return decoratedName;
  }

  public String getPlainName() {
    return plainName;
  }

  public String getDllName() {
    return dllName;
  }

  /**
   * Compares only the lengths of the two names, so names that differ but have equal length count
   * as undecorated; a null name throws NullPointerException.
   */
  public boolean isDecorated() {
    if(plainName.length()!=decoratedName.length()) {
      return true;
    } else {
      return false;
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("DllFunction:");
    sb.append(" [").append(decoratedName).append("]");
    sb.append(" [").append(plainName).append("]");
    sb.append(" [").append(dllName).append("]");
    return sb.toString();
  }

}
