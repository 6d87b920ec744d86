/*
 * Plain data holder for one detected face: gender, age and expression as ints, a face-box string,
 * a feature byte array and a cropped avatar image. Its fields are package-private, so classes in
 * this package can read and write them directly as well as through the accessors.
 */
package com.gardanex.faceRec;

//人脸属性值实体类，用于获取人脸识别后人脸的各种属性值
public class DetectPerson {

    int pnGender;      //性别
    int pnAge;         //年龄
    int pnExpression;  //表情
    String cropFacePos; //左上右下的头像框坐标值


    public byte[] getFaceFeature() {
        return faceFeature;
    }

    /**
     * Keeps the caller's array reference itself, so later changes to that array show through
     * getFaceFeature.
     */
    public void setFaceFeature(byte[] faceFeature) {
        this.faceFeature = faceFeature;
    }

    byte [] faceFeature ;  //人脸特征值

    public byte[] getCropAvatarByte() {
        return cropAvatarByte;
    }

    public void setCropAvatarByte(byte[] cropAvatarByte) {
        this.cropAvatarByte = cropAvatarByte;
    }

    byte[] cropAvatarByte;  //小头像切图


    public int getPnGender() {
        return pnGender;
    }

    public void setPnGender(int pnGender) {
        this.pnGender = pnGender;
    }

    public int getPnAge() {
        return pnAge;
    }

    public void setPnAge(int pnAge) {
        this.pnAge = pnAge;
    }

    public int getPnExpression() {
        return pnExpression;
    }

    public void setPnExpression(int pnExpression) {
        this.pnExpression = pnExpression;
    }

    public String getCropFacePos() {
        return cropFacePos;
    }

    public void setCropFacePos(String cropFacePos) {
        this.cropFacePos = cropFacePos;
    }
}
