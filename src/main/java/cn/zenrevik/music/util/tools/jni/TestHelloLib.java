/*
 * Loads the native "hello" library when the class is initialized; getHello passes a fixed
 * message's bytes and their length to native printHello.
 */
package cn.zenrevik.music.util.tools.jni;

public class TestHelloLib {  
    
    static{
        System.loadLibrary("hello");//"hello"为自己导出的.so名字（开发者自己命名）
    }
    
    public void getHello(){
        String log = "hello,test user";
        printHello(log.getBytes(),log.getBytes().length);
    }
     
    private native void printHello(byte[] mess, int len); //声明函数 
}
