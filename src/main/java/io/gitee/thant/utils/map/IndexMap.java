/*
 * Keeps map entries in one list sorted by key, so get, containsKey, put and remove binary-search
 * it through find. The put method inserts each new key at its sorted place, while add only appends
 * and allows duplicates, so buildIndex must run after add and before any lookup. The key, value
 * and entry views read the same list, so they show later changes.
 */
package io.gitee.thant.utils.map;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IndexMap<K extends Comparable<K>, V> implements Map<K, V>, Serializable {
    private static final long serialVersionUID = 177135434740L;

    private class Pair implements Map.Entry<K, V>, Serializable {
        private K k;

        private V v;

        Pair(K key, V val) {
            this.k = key;
            this.v = val;
        }

        @Override
        public K getKey() {
            return this.k;
        }

        @Override
        public V getValue() {
            return this.v;
        }

        @Override
        public V setValue(V value) {
            V old = this.v;
            this.v = value;
            return old;
        }

    }

    /**
     * Sorted ascending by key with no duplicate keys, except between add and buildIndex.
     */
    private List<Map.Entry<K, V>> dat;

    public IndexMap() {
        this.dat = new ArrayList<>();
    }

//二分法查找key所在位置，找不到时，返回应该插入的位置负数。
    private int find(K key) {
        int len = this.dat.size();
        // A null key or an empty list gives -1, which put reads as insert at index 0.
        if (null == key || len <= 0) {
            return -1;
        }

        int c = key.compareTo(this.dat.get(0).getKey());
        if (c < 0) {
            return -1;
        } else if (0 == c) {
            return 0;
        }

        c = key.compareTo(this.dat.get(len - 1).getKey());
        if (c > 0) {
            // Checking both ends first settles keys outside the range without the loop; a key
            // above the last gives -len-1, meaning append at len.
            return -len - 1;
        } else if (0 == c) {
            return len - 1;
        }

        int pos = 0, b = 0, e = len;
        while (b < e) {
            pos = (b + e) >>> 1;
            c = key.compareTo(this.dat.get(pos).getKey());
            if (0 == c) {
                return pos;
            } else if (c > 0) {
                b = pos + 1;
            } else {
                e = pos;
            }
        }
        // The loop always ends with b equal to e, the insertion point. Example with keys 10, 20,
        // 30 and key 25: pos 1 moves b to 2, pos 2 moves e to 2, and the result is -3.
        return -(c > 0 ? b : e) - 1;
    }

    @Override
    public int size() {
        return this.dat.size();
    }

    @Override
    public boolean isEmpty() {
        return this.dat.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return this.find((K) key) >= 0;
    }

    @Override
    public boolean containsValue(Object value) {
        // Linear scan, since only keys are ordered; a null value matches a null argument.
        for (int i = 0; i < this.dat.size(); ++i) {
            V v = this.dat.get(i).getValue();
            if (null == v) {
                if (null == value) {
                    return true;
                }
            } else if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public V get(Object key) {
        int pos = this.find((K) key);
        return pos >= 0 ? this.dat.get(pos).getValue() : null;
    }

    @Override
    public V put(K key, V value) {
        int pos = this.find(key);
        if (pos >= 0) {
            Map.Entry<K, V> p = this.dat.get(pos);
            // For an existing key the value is replaced in place and the old one returned, so
            // order is untouched.
            return p.setValue(value);
        }
        // Turns the negative result back into an index, e.g. -3 becomes 2.
        pos = -(1 + pos);
        this.dat.add(pos, new Pair(key, value));
        return null;
    }

    public void add(K key, V value) {
        // Appends with no sorting or duplicate check, so find's binary search is only valid again
        // after buildIndex.
        this.dat.add(new Pair(key, value));
    }

    @Override
    public V remove(Object key) {
        int pos = this.find((K) key);
        if (pos >= 0) {
            return this.dat.remove(pos).getValue();
        }
        return null;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        Iterator<?> it = m.entrySet().iterator();
        while (it.hasNext()) {
            // Each entry goes through put, so it lands in sorted place or replaces an existing
            // key.
            Map.Entry<? extends K, ? extends V> item = (Map.Entry) it.next();
            this.put(item.getKey(), item.getValue());
        }
    }

    @Override
    public void clear() {
        this.dat.clear();
    }

    //内部key迭代器
    class PairIterator implements Iterator<K> {

        private int no;

        public PairIterator() {
            this.no = 0;
        }

        @Override
        public boolean hasNext() {
            return no < dat.size();
        }

        @Override
        public K next() {
            if (no < dat.size()) {
                return dat.get(no++).getKey();
            }
            return null;
        }

        @Override
        public void remove() {
            // removes the element last returned by next()
            if (no > 0 && no <= dat.size()) {
                // Stepping no back before removing keeps the iterator on the element that shifts
                // into the removed slot.
                dat.remove(--no);
            }
        }

    }

    @Override
    public Set<K> keySet() {
        return new AbstractSet<K>() {
            public Iterator<K> iterator() {
                return new PairIterator();
            }

            public int size() {
                return dat.size();
            }
        };
    }

    @Override
    public Collection<V> values() {
        return new AbstractList<V>() {

            @Override
            public V get(int index) {
                return dat.get(index).getValue();
            }

            @Override
            public int size() {
                return dat.size();
            }

        };
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            public Iterator<Map.Entry<K, V>> iterator() {
                // The list's own iterator, so its remove deletes from the map.
                return dat.iterator();
            }

            public int size() {
                return dat.size();
            }
        };
    }

    public void buildIndex() {
        // List.sort is stable, so entries with equal keys keep their add order.
        this.dat.sort(new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        List<Map.Entry<K, V>> newdat = new ArrayList<>(this.dat.size());
        K lastkey = null;
        for (int i = 0; i < this.dat.size(); ++i) {
            Map.Entry<K, V> p = this.dat.get(i);
            // Only the first entry of each run of equal keys is kept, so the earliest added value
            // wins: adding (b,1), (a,2), (b,3) leaves a to 2 and b to 1.
            if (!p.getKey().equals(lastkey)) {
                newdat.add(p);
                lastkey = p.getKey();
            }
        }
        this.dat = newdat;
    }

}
