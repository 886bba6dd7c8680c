package com.cn.dortara.jsgzlibrary.utils;

import static org.junit.Assert.assertEquals;

import com.cn.dortara.jsgzlibrary.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DortaraKeyTest {

    @Test
    public void aKeyServiceReplyWithoutContentIsAnErrorCode() throws Exception {
        Host.setUp();
        // ten bytes are no public key share: the server answers with its error, which has no content
        assertEquals(-2, new DortaraKey().doCB(DortaraConfig.BASE_URL + "/app/ss/pub", new byte[65], 10));
    }
}
