// Stand-in for FunDapter (com.amigold.fundapter), which no registry here serves: the text a row
// shows for an item.
package com.amigold.fundapter.extractors;

public interface StringExtractor<T> {
    String getStringValue(T item, int position);
}
