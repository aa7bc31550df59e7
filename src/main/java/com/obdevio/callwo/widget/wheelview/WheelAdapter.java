package com.obdevio.callwo.widget.wheelview;

/**
 * The simplest adapter interface for wheel.
 * <p> Example:
 * <pre style="code">
 * ...
 * private class ArrayWheelAdapter&lt;T&gt; {
 *
 *  private T items[];
 *
 *  public ArrayWheelAdapter(T[] items) {
 *      this.items = items;
 *  }
 *
 *  public String getItem(int index) {
 *      if (index &gt;= 0 &amp;&amp; index &lt; items.length) {
 *          return items[index].toString();
 *      }
 *      return null;
 *  }
 *
 *  public int getItemsCount() {
 *      return items.length;
 *  }
 *  }
 * </pre>
 */
public interface WheelAdapter {

    /**
     * Gets items count.
     *
     * @return the count of wheel items
     */
    public int getItemsCount();

    /**
     * Gets a wheel item by index.
     *
     * @param index the item index
     * @return the wheel item text or null
     */
    public String getItem(int index);

    /**
     * Gets maximum item length.
     *
     * @return the maximum item length
     */
    public int getMaximumLength();
    
    /**
     * Gets the id of the item at the given position.
     */
    public String getCurrentId(int currentItem);
}
