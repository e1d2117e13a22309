package util;

public class DeviceInfo {

    public final Object first;
    public final Object second;

    public DeviceInfo(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo p = (DeviceInfo) o;
        return ObjectUtils.equals(p.first, first) &&
                ObjectUtils.equals(p.second, second);
    }

    @Override
    public int hashCode() {
        // XOR of both hashes keeps equal pairs hashing alike; a null member counts as 0, and
        // swapped members give the same hash.
        return (first == null ? 0 : first.hashCode()) ^
                (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }

}
