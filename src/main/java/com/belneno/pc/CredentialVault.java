/*
 * Keeps string key/value pairs in one password-encrypted file under the user's home directory.
 * Each load or save goes through withMap, which reads and decrypts the whole file into an
 * insertion-ordered map, applies the lookup or update, then re-encrypts and rewrites the file with
 * a fresh random salt and nonce. Any failure, such as a wrong password or a malformed file, makes
 * withMap return null, so load gives null and save gives false.
 */
package com.belneno.pc;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class CredentialVault {
    private static final Path FILE=Paths.get(System.getProperty("user.home"),".belneno","credentials.vault");
    private static final byte[] MAGIC="BTVAULT1".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM=new SecureRandom();
    /**
     * When the file is absent, read starts from an empty map, so the first save creates it.
     */
    static boolean exists(){return Files.exists(FILE);}
    static String load(String key,char[] password){return withMap(password,m->m.get(key));}
    static boolean save(String key,String value,char[] password){return Boolean.TRUE.equals(withMap(password,m->{m.put(key,value);return true;}));}
    /**
     * The write runs even for a lookup, so a successful load also rewrites the file, and an
     * exception from write discards the looked-up value.
     */
    private static <T> T withMap(char[] pw,Function<Map<String,String>,T> f){try{var m=read(pw);T r=f.apply(m);write(m,pw);return r;}catch(Exception e){return null;}}
    // File layout: magic, salt length, nonce length, salt, nonce, AES-GCM ciphertext.
    private static Map<String,String> read(char[] pw)throws Exception{Map<String,String> m=new LinkedHashMap<>();if(!Files.exists(FILE))return m;byte[] b=Files.readAllBytes(FILE);if(b.length<40||!Arrays.equals(Arrays.copyOf(b,8),MAGIC))throw new IllegalStateException("Invalid credential vault");int sl=b[8],nl=b[9];var salt=Arrays.copyOfRange(b,10,10+sl);var nonce=Arrays.copyOfRange(b,10+sl,10+sl+nl);var ct=Arrays.copyOfRange(b,10+sl+nl,b.length);var plain=new String(cipher(Cipher.DECRYPT_MODE,pw,salt,nonce).doFinal(ct),StandardCharsets.UTF_8);for(String line:plain.split("\\R")){var p=line.split("\\t",-1);if(p.length==2)m.put(dec(p[0]),dec(p[1]));}return m;}
    /**
     * With a 16-byte salt, a 12-byte nonce and the 16-byte GCM tag, an empty map yields a 54-byte
     * file, which passes read's 40-byte minimum.
     */
    private static void write(Map<String,String> m,char[] pw)throws Exception{var salt=new byte[16];var nonce=new byte[12];RANDOM.nextBytes(salt);RANDOM.nextBytes(nonce);StringBuilder sb=new StringBuilder();m.forEach((k,v)->sb.append(enc(k)).append('\t').append(enc(v)).append('\n'));byte[] ct=cipher(Cipher.ENCRYPT_MODE,pw,salt,nonce).doFinal(sb.toString().getBytes(StandardCharsets.UTF_8));Files.createDirectories(FILE.getParent());byte[] out=new byte[10+salt.length+nonce.length+ct.length];System.arraycopy(MAGIC,0,out,0,8);out[8]=(byte)salt.length;out[9]=(byte)nonce.length;int o=10;System.arraycopy(salt,0,out,o,salt.length);o+=salt.length;System.arraycopy(nonce,0,out,o,nonce.length);o+=nonce.length;System.arraycopy(ct,0,out,o,ct.length);Files.write(FILE,out,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING);}
    /**
     * The same password and salt always derive the same 256-bit key, which is why the salt is
     * stored in the file. The key bytes are zeroed once the cipher holds them.
     */
    static Cipher cipher(int mode,char[] pw,byte[] salt,byte[] nonce)throws Exception{PBEKeySpec spec=new PBEKeySpec(pw,salt,180000,256);byte[] k=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();spec.clearPassword();Cipher c=Cipher.getInstance("AES/GCM/NoPadding");c.init(mode,new SecretKeySpec(k,"AES"),new GCMParameterSpec(128,nonce));Arrays.fill(k,(byte)0);return c;}
    /**
     * The URL-safe alphabet has no tab or newline, so encoded keys and values can't break read's
     * line and tab split.
     */
    private static String enc(String s){return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));}private static String dec(String s){return new String(Base64.getUrlDecoder().decode(s),StandardCharsets.UTF_8);}
}
