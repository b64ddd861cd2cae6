/*
 * Turns a HashMap into a Base64 string through Java object serialization and turns such a string
 * back into a map, so that a map can be stored as text. Both static methods log any failure and
 * return null instead of throwing. getInstance returns a single instance, created on first use,
 * that holds Gtaf's context.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.util.Base64;

import com.privenex.taflib.Gtaf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;

public class SerializeHelper {
    public static String TAG = SerializeHelper.class.getSimpleName();

    private Context mContext;
    public static SerializeHelper getInstance() {
        return Loader.INSTANCE;
    }

    private SerializeHelper(Context context){
        mContext = context;
    }


    /**
     * Every key and value must be Serializable. Otherwise writeObject throws
     * NotSerializableException, which is an IOException, and the method returns null.
     */
    public static <M, K> String serialize(HashMap<M, K> map)
    {
        String s = null;

        try
        {
            ByteArrayOutputStream mem_out = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(mem_out);

            out.writeObject(map);

            // Encoded with Base64.DEFAULT, the same flag that deserialize decodes with, so the
            // line breaks it inserts are accepted on the way back.
            s = Base64.encodeToString(mem_out.toByteArray(), Base64.DEFAULT);

            out.close();
            mem_out.close();
        }
        catch(IOException e)
        {
            LogHelper.logx(e);
        }

        return s;
    }

    public static <M, K> HashMap<M, K> deserialize(String data)
    {
        HashMap<M, K> map = null;

        try
        {
            byte [] bytes = Base64.decode(data, Base64.DEFAULT);

            ByteArrayInputStream mem_in = new ByteArrayInputStream(bytes);
            ObjectInputStream in = new ObjectInputStream(mem_in);

            // The cast is unchecked against M and K, so wrong element types only show up when the
            // entries are used.
            map = (HashMap<M, K>) in.readObject();

            in.close();
            mem_in.close();
        }
        catch (StreamCorruptedException e){
            LogHelper.logx(e);
        }
        catch (ClassNotFoundException e)
        {
            LogHelper.logx(e);
        }
        catch(IOException e)
        {
            LogHelper.logx(e);
        }
        catch(IllegalArgumentException | NullPointerException e)
        {
            // Not Base64, or no string at all.
            LogHelper.logx(e);
        }

        return map;
    }


    /**
     * Holder class whose INSTANCE is created on the first getInstance call. The JVM's class
     * initialization guarantees that only one instance is made.
     */
    private static class Loader {
        private static final SerializeHelper INSTANCE = new SerializeHelper(Gtaf.getContext());
    }
}
