// Stand-in for FunDapter (com.amigold.fundapter), which no registry here serves: which view of a
// row shows which value of its item.
package com.amigold.fundapter;

import com.amigold.fundapter.extractors.StringExtractor;
import com.amigold.fundapter.interfaces.DynamicImageLoader;

import java.util.LinkedHashMap;
import java.util.Map;

public class BindDictionary<T> {
    final Map<Integer, StringExtractor<T>> stringFields = new LinkedHashMap<>();
    final Map<Integer, StringExtractor<T>> imageFields = new LinkedHashMap<>();
    final Map<Integer, DynamicImageLoader> imageLoaders = new LinkedHashMap<>();

    /**
     * Returns nothing, while FunDapter's version returns the new field so that options can be
     * chained on it.
     */
    public void addStringField(int viewId, StringExtractor<T> extractor) {
        stringFields.put(viewId, extractor);
    }

    public void addDynamicImageField(int viewId, StringExtractor<T> extractor, DynamicImageLoader loader) {
        imageFields.put(viewId, extractor);
        imageLoaders.put(viewId, loader);
    }
}
