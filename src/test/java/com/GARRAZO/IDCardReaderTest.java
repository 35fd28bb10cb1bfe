/*
 * Tests IDCardReader against files in the folder that IDCARD_READER names. Before each test, setUp
 * writes a samid file, deletes any card file and opens the port; after each test, tearDown closes
 * it. placeCard writes a card file of fixed-width UTF-16LE text followed by two trailing bytes,
 * which the reader must split into ten fields. Deleting that file removes the card.
 */
package com.GARRAZO;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IDCardReaderTest {

	/**
	 * If IDCARD_READER is unset, new File(null) throws, so every test fails.
	 */
	private final File readerDir = new File(System.getenv("IDCARD_READER"));
	private final File cardFile = new File(readerDir, "card");
	private IDCardReader reader;

	@Before
	public void setUp() throws Exception {
		readerDir.mkdirs();
		Files.write(new File(readerDir, "samid").toPath(), "05.01-20260101-0000000001".getBytes());
		cardFile.delete();
		reader = new IDCardReader();
		assertTrue(reader.openPort());
	}

	@After
	public void tearDown() {
		reader.closePort();
	}

	/**
	 * Widths 15, 1, 2, 8, 35, 18, 15, 8 and 8 give 110 chars, which is 220 bytes, padded with
	 * zeros to 1282.
	 */
	private void placeCard(String sex) throws Exception {
		String text = String.format("%-15s", "张三") + sex + "01" + "19900101"
				+ String.format("%-35s", "北京市东城区") + "11010119900101123X"
				+ String.format("%-15s", "北京市公安局") + "20200101" + "20400101";
		byte[] card = new byte[1282];
		byte[] textBytes = text.getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(textBytes, 0, card, 0, textBytes.length);
		// Bytes 1280 and 1281 come back as the seventh field, "AB05".
		card[1280] = (byte) 0xAB;
		card[1281] = 0x05;
		Files.write(cardFile.toPath(), card);
	}

	@Test
	public void port() {
		assertTrue(reader.closePort());
		assertFalse(reader.closePort());
	}

	@Test
	public void read() throws Exception {
		assertEquals(0x26, reader.read());
		placeCard("1");
		// A placed card reads 0x41 the first time and 0x91 after that, until it is removed.
		assertEquals(0x41, reader.read());
		assertEquals(0x91, reader.read());
		cardFile.delete();
		assertEquals(0x26, reader.read());
	}

	@Test
	public void fields() throws Exception {
		assertEquals("", reader.getResult(IDCardReader.MSG_NAME));
		placeCard("1");
		reader.read();
		String[] expected = { "张三", "男", "汉", "19900101", "北京市东城区", "11010119900101123X",
				"AB05", "北京市公安局", "20200101", "20400101" };
		for (int msgId = IDCardReader.MSG_NAME; msgId <= IDCardReader.MSG_END_DATE; msgId++) {
			assertEquals(expected[msgId - 1], reader.getResult(msgId));
		}
		cardFile.delete();
		reader.read();
		// Sex code "2" maps to 女, and "1" maps to 男.
		placeCard("2");
		reader.read();
		assertEquals("女", reader.getResult(IDCardReader.MSG_SEX));
	}

	@Test
	public void photo() throws Exception {
		placeCard("1");
		reader.read();
		File photo = new File(readerDir, "photo.bmp");
		assertEquals(-1, reader.getBMP(photo.getPath()));
		assertFalse(photo.exists());
		assertEquals(-1, reader.getBMP(new File(readerDir, "none/photo.bmp").getPath()));
	}
}
