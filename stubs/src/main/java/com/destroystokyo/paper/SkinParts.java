/* Stand-in of the Paper server: which parts of a skin show, one bit each from cape (bit 0) to hat (bit 6). */
package com.destroystokyo.paper;

public interface SkinParts {
    int getRaw();

    final class Mutable implements SkinParts {
        private int raw = 0x7f;

        public Mutable() {
        }

        public Mutable(SkinParts parts) {
            raw = parts.getRaw();
        }

        @Override
        public int getRaw() {
            return raw;
        }

        private void set(int bit, boolean on) {
            raw = on ? raw | 1 << bit : raw & ~(1 << bit);
        }

        public void setCapeEnabled(boolean on) {
            set(0, on);
        }

        public void setJacketEnabled(boolean on) {
            set(1, on);
        }

        public void setLeftSleeveEnabled(boolean on) {
            set(2, on);
        }

        public void setRightSleeveEnabled(boolean on) {
            set(3, on);
        }

        public void setLeftPantsEnabled(boolean on) {
            set(4, on);
        }

        public void setRightPantsEnabled(boolean on) {
            set(5, on);
        }

        public void setHatsEnabled(boolean on) {
            set(6, on);
        }
    }
}
