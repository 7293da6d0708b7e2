/*
 * Checks the generated resource ID tables of the two packages by reflection. App IDs must carry
 * package byte 0x7f and one type byte per nested type, and both tables must hold equal constants.
 * Each styleable index constant must point into its array at the ID of the attribute its name ends
 * with. The tests share only TABLES and the constants helper, and need no call order.
 */
package android.support.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class RTest
{
	private static final Class<?>[] TABLES = { android.support.v4.R.class, com.google.android.gms.R.class };

	/** Every constant of a table by "type.name", with each array as its text. */
	private static Map<String, Object> constants(Class<?> table) throws IllegalAccessException
	{
		Map<String, Object> constants = new HashMap<String, Object>();
		for (Class<?> type : table.getDeclaredClasses())
		{
			for (Field field : type.getDeclaredFields())
			{
				Object value = field.get(null);
				// Arrays become text so map values compare by content in assertEquals, not by
				// array identity.
				if (value instanceof int[])
				{
					value = Arrays.toString((int[]) value);
				}
				constants.put(type.getSimpleName() + "." + field.getName(), value);
			}
		}
		return constants;
	}

	@Test
	public void eachTypeHoldsDistinctAppIdsOfItsOwnTypeByte() throws IllegalAccessException
	{
		Set<Integer> typeBytes = new HashSet<Integer>();
		// R resolves to android.support.v4.R, the class in this package.
		for (Class<?> type : R.class.getDeclaredClasses())
		{
			// Styleable holds arrays and indexes rather than IDs, so it has no type byte.
			if (type == R.styleable.class)
			{
				continue;
			}
			Integer typeByte = null;
			Set<Integer> ids = new HashSet<Integer>();
			for (Field field : type.getDeclaredFields())
			{
				int id = field.getInt(null);
				String name = type.getSimpleName() + "." + field.getName();
				assertEquals(name, 0x7f, id >>> 24);
				// The first field fixes its type's byte, e.g. 0x7f020001 gives 0x02, and adding it
				// fails if an earlier type already took it.
				if (typeByte == null)
				{
					typeByte = (id >> 16) & 0xff;
					assertTrue(name + " shares its type byte with another type", typeBytes.add(typeByte));
				}
				assertEquals(name, typeByte.intValue(), (id >> 16) & 0xff);
				assertTrue(name + " shares its ID", ids.add(id));
			}
		}
	}

	@Test
	public void bothPackagesHoldTheSameConstants() throws IllegalAccessException
	{
		Map<String, Object> support = constants(android.support.v4.R.class);
		Map<String, Object> gms = constants(com.google.android.gms.R.class);
		Set<String> names = new HashSet<String>(support.keySet());
		names.addAll(gms.keySet());
		// Walking the union of keys makes a constant found in only one table fail, since its other
		// value is null.
		for (String name : names)
		{
			assertEquals(name, support.get(name), gms.get(name));
		}
	}

	@Test
	public void eachIndexConstantPicksItsAttributeOutOfItsArray() throws ReflectiveOperationException
	{
		for (Class<?> table : TABLES)
		{
			Class<?> styleable = Class.forName(table.getName() + "$styleable");
			Class<?> attr = Class.forName(table.getName() + "$attr");
			Map<String, int[]> arrays = new HashMap<String, int[]>();
			Map<String, BitSet> indexed = new HashMap<String, BitSet>();
			for (Field field : styleable.getDeclaredFields())
			{
				if (field.getType() == int[].class)
				{
					arrays.put(field.getName(), (int[]) field.get(null));
					indexed.put(field.getName(), new BitSet());
				}
			}
			for (Field field : styleable.getDeclaredFields())
			{
				if (field.getType() != int.class)
				{
					continue;
				}
				String name = table.getName() + ".styleable." + field.getName();
				String array = null;
				// The longest matching array name wins, so with arrays A and A_B the constant
				// A_B_c belongs to A_B, not to A with attribute B_c.
				for (String candidate : arrays.keySet())
				{
					if (field.getName().startsWith(candidate + "_") && (array == null || candidate.length() > array.length()))
					{
						array = candidate;
					}
				}
				assertNotNull(name + " has no array", array);
				int index = field.getInt(null);
				int[] ids = arrays.get(array);
				assertTrue(name + " lies outside its array", index >= 0 && index < ids.length);
				// Two constants on one slot set its bit once.
				indexed.get(array).set(index);
				// Drops the array name and its underscore, e.g. A_B_c in A_B gives attribute c.
				String attribute = field.getName().substring(array.length() + 1);
				if (attribute.startsWith("android_"))
				{
					// a framework attribute: package byte 0x01, public (0x0101xxxx) or not, as popupPromptView's 0x0116005f
					assertEquals(name + " is no framework attribute", 0x01, ids[index] >>> 24);
				}
				else
				{
					assertEquals(name, attr.getField(attribute).getInt(null), ids[index]);
				}
			}
			// Since every index was checked to be in range, a cardinality equal to the length
			// means each slot got at least one constant.
			for (Map.Entry<String, int[]> entry : arrays.entrySet())
			{
				assertEquals(table.getName() + ".styleable." + entry.getKey() + " has slots with no index constant",
						entry.getValue().length, indexed.get(entry.getKey()).cardinality());
			}
		}
	}
}
