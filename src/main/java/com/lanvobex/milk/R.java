package com.lanvobex.milk;

public final class R
{

    public static final class styleable
    {

        public static final int attr0 = 0;
        public static final int attr1 = 1;
        public static final int attr2 = 2;
        public static final int attr4 = 4;
        public static final int attr5 = 5;
        public static final int attr6 = 6;
        public static final int attr7 = 7;
        public static final int[] attrIds =
                new int[]{
                        0x7F0100EF, 0x7F0100F0, 0x7F0100F1, 0x7F0100F2,
                        0x7F0100F3, 0x7F0100F4, 0x7F0100F5, 0x7F0100F6
                };


    }

}
