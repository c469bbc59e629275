package com.alibaba.fastjson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Stand-in for fastjson's JSONArray: a List of values (nested objects as JSONObject);
 * toString() is the JSON text.
 */
public class JSONArray extends JSON implements List<Object> {
    private final List<Object> list = new ArrayList<Object>();

    public JSONArray() {
    }

    public JSONObject getJSONObject(int index) {
        Object v = list.get(index);
        if (v instanceof String) {
            return parseObject((String) v);
        }
        return (JSONObject) v;
    }

    public int size() { return list.size(); }
    public boolean isEmpty() { return list.isEmpty(); }
    public boolean contains(Object o) { return list.contains(o); }
    public Iterator<Object> iterator() { return list.iterator(); }
    public Object[] toArray() { return list.toArray(); }
    public <T> T[] toArray(T[] a) { return list.toArray(a); }
    public boolean add(Object o) { return list.add(o); }
    public boolean remove(Object o) { return list.remove(o); }
    public boolean containsAll(Collection<?> c) { return list.containsAll(c); }
    public boolean addAll(Collection<?> c) { return list.addAll(c); }
    public boolean addAll(int index, Collection<?> c) { return list.addAll(index, c); }
    public boolean removeAll(Collection<?> c) { return list.removeAll(c); }
    public boolean retainAll(Collection<?> c) { return list.retainAll(c); }
    public void clear() { list.clear(); }
    public Object get(int index) { return list.get(index); }
    public Object set(int index, Object element) { return list.set(index, element); }
    public void add(int index, Object element) { list.add(index, element); }
    public Object remove(int index) { return list.remove(index); }
    public int indexOf(Object o) { return list.indexOf(o); }
    public int lastIndexOf(Object o) { return list.lastIndexOf(o); }
    public ListIterator<Object> listIterator() { return list.listIterator(); }
    public ListIterator<Object> listIterator(int index) { return list.listIterator(index); }
    public List<Object> subList(int from, int to) { return list.subList(from, to); }

    @Override
    public boolean equals(Object o) {
        return o instanceof JSONArray && list.equals(((JSONArray) o).list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return unwrap(this).toString();
    }
}
