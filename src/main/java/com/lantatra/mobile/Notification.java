/*
 * Holds one notification's fire date, user info, body, action and title, built either from a map
 * with long key names or from a JSON string with short keys. toJSONString writes the same short
 * keys the string constructor reads, so its output can be read back. getOriginalMap and
 * stringifyOriginal rebuild the long-key form. Every method that reads fireDate needs it to be
 * non-null.
 */
package com.lantatra.mobile;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Notification {
  private Date fireDate;
  private Object userInfo;
  private String alertBody;
  private String alertAction;
  private String alertTitle;
  

  /**
   * Keys that are missing leave their field null. A value of the wrong type makes the cast throw
   * ClassCastException.
   */
  public Notification(Map<String, Object>notification) {
    fireDate = (Date)notification.get("fireDate");
    userInfo = notification.get("userInfo");
    alertBody = (String)notification.get("alertBody");
    alertAction = (String)notification.get("alertAction");
    alertTitle = (String)notification.get("alertTitle");
  }
  
  @SuppressWarnings("unchecked")
  public Notification(String json) {
    Map<String, Object>notification = (Map<String, Object>) JSON.parse(json);
    // "f" must be present and parse to a Long of epoch milliseconds. Otherwise unboxing throws
    // NullPointerException or the cast throws ClassCastException.
    fireDate = new Date( (Long)(notification.get("f"))) ;
    userInfo = notification.get("u");
    alertBody = (String)notification.get("ab");
    alertAction = (String)notification.get("aa");
    alertTitle = (String)notification.get("at");
  }
  
  public Date getFireDate() {
    return fireDate;
  }

  public Object getUserInfo() {
    return userInfo;
  }

  public String getAlertBody() {
    return alertBody;
  }

  public String getAlertAction() {
    return alertAction;
  }

  
  public String getAlertTitle() {
    return alertTitle;
  }
  
  /**
   * Equal fire dates give equal values, so this is not unique per notification.
   */
  public Long getHashCode() {
    return fireDate.getTime();
  }

  /**
   * Null fields are left out, and the string constructor turns them back into null. For example,
   * fireDate at 1000 ms with only alertBody "Hi" gives {"f":1000,"ab":"Hi"}.
   */
  public String toJSONString() {
    Map<String, Object>data = new HashMap<String, Object>();
    data.put("f", fireDate.getTime());
    if(userInfo != null)
      data.put("u", userInfo);
    if(alertBody != null)
      data.put("ab", alertBody);
    if(alertAction != null)
      data.put("aa", alertAction);
    if(alertTitle != null)
      data.put("at", alertTitle);
    return JSON.stringify(data);
  }
  
  public Map<String, Object> getOriginalMap() {
    Map<String, Object>map = new HashMap<String, Object>();
    map.put("fireDate", fireDate);
    if(userInfo != null)
      map.put("userInfo", userInfo);
    if(alertBody != null)
      map.put("alertBody", alertBody);
    if(alertAction != null)
      map.put("alertAction", alertAction);
    if(alertTitle != null)
      map.put("alertTitle", alertTitle);
    return map;
  }

  /**
   * The fire date is written as Date.toString text rather than milliseconds, so the string
   * constructor cannot read this output back.
   */
  public String stringifyOriginal() {
    Map<String, Object>map = new HashMap<String, Object>();
    map.put("fireDate", fireDate.toString());
    if(userInfo != null)
      map.put("userInfo", userInfo);
    if(alertBody != null)
      map.put("alertBody", alertBody);
    if(alertAction != null)
      map.put("alertAction", alertAction);
    if(alertTitle != null)
      map.put("alertTitle", alertTitle);
    return JSON.stringify(map);
  }
}
