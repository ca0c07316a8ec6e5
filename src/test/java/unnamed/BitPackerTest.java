/*
 * Checks that BitPacker reads back each of the four wrapped-line fields it packs, and that
 * insertBits rewrites one field while leaving its neighbours unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The wrapped-line fields of TextItem: offset (0-21), length (22-31), x (32-44), y (45-63). */
public class BitPackerTest {

    @Test
    public void packedLineFieldsReadBackAndMoveAlone() {
        BitPacker line = new BitPacker(1000, 1049, 37, 300000);
        assertEquals(1000, BitPacker.extractBits(line.bits, 0, 22));
        // The length field reads 1049 - 1000 + 1 = 50, so the constructor's second argument is the
        // last offset of the line.
        assertEquals(50, BitPacker.extractBits(line.bits, 22, 10));
        assertEquals(37, BitPacker.extractBits(line.bits, 32, 13));
        // 300000 fits the 19-bit y field, whose largest value is 524287.
        assertEquals(300000, BitPacker.extractBits(line.bits, 45, 19));

        // ContainerLayout moves a line down by rewriting its y field only
        line.bits = BitPacker.insertBits(line.bits, 300012, 45, 19);
        assertEquals(300012, BitPacker.extractBits(line.bits, 45, 19));
        assertEquals(37, BitPacker.extractBits(line.bits, 32, 13));
        assertEquals(1000, BitPacker.extractBits(line.bits, 0, 22));

        line.bits = BitPacker.insertBits(line.bits, 5, 32, 13);
        assertEquals(5, BitPacker.extractBits(line.bits, 32, 13));
        // y starts at bit 45, right after x's 13 bits, so this shows that writing x stays inside
        // its field.
        assertEquals(300012, BitPacker.extractBits(line.bits, 45, 19));
    }
}
