/*
 * Observable holder of battery readings. Each setter stores its value and notifies observers, even
 * when the value is unchanged. maximum and imageRes are plain fields whose writes notify no one.
 */
package unnamed;

import java.util.Observable;

public final class BatteryState extends Observable {
    public int state = 0;
    public int level = 0;
    public int maximum;
    public int temperature = 0;
    public int imageRes;

    public final void setState(int state) {
        this.state = state;
        // Without setChanged, notifyObservers would not call any observer.
        setChanged();
        notifyObservers();
    }

    public final void setLevel(int level) {
        this.level = level;
        setChanged();
        notifyObservers();
    }

    public final void setTemperature(int temperature) {
        this.temperature = temperature;
        setChanged();
        notifyObservers();
    }
}
