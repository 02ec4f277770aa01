/*
 * Lists every resource the game needs as a row of name, decimal byte size and SHA-256 hex digest,
 * plus a version tag. AssetStore walks FILES in this order to extract and check entries from a
 * chosen JAR, to check the installed copies, and to decide which names open will serve. VERSION
 * only picks the install folder, so rows and tag are kept in step by hand.
 */
package desktop.assets;

/**
 * Holds constants only and is reached only from within the package.
 */
final class AssetManifest {
    /**
     * Becomes the last folder name under the default install location, so a new tag makes installs
     * land in a fresh, empty folder and ready() reports false until the next import; it is not
     * used when the diamond.assetsDir property is set.
     */
    static final String VERSION = "n73-e6d10cedd1044e31";
    /**
     * Each row must be exactly name, size, digest: the name must equal the JAR entry name and is
     * also the file name on disk; the size goes through Integer.parseInt, so it must be a plain
     * decimal int; the digest is compared with String.equals against hash(), which yields 64
     * lowercase hex digits, so an uppercase digest never matches. A row whose size or digest
     * disagrees with the JAR makes every import fail. An empty array would make ready() true with
     * nothing installed.
     */
    static final String[][] FILES = {
        {"0.f","13112","171fef0182e27c9ac6a04a7305264f85c9147ff59d535ec124c2f8f21face3bc"},
        {"1.f","11606","2d5689619447d5eea9259485c6e66951b0cfcb3bfb9e0dd0be134f9b7ef940e4"},
        {"2.f","13260","e6c90f7e5e420ad3c8a9a32b3f1319901da57d44b43464626285a01f9a4bfaeb"},
        {"ad1","6927","fcd01d8427ee46effd01d14e7f61a8784e9a0312107a410630a80a8bd6c2410e"},
        {"ad2","13402","80bb371b53118206bacf6007e272f698fadc717e107d36a7e7af93b7b9be50d5"},
        {"ad3","5083","1fbf9708dfbe5e1a13b09ee6a245d151e23f30e2d97925e8d016db2cbc5d824a"},
        {"ad4","1250","2da045af81fd5b1d9d545a277847474958ad9a9bb6a6e9efe2ea3e348891fcce"},
        {"b0.f","4370","d44db4d9489a01b37fc6b23140165465cdf13fa4c01500e36f15404d822bf933"},
        {"b1.f","16250","d81362a5c4b98583b7c2b12bbb1513e271181b292ca04968d62adb497043c029"},
        {"cm.f","9852","c5e5784ee9358c29efd8cc9521da15774ddb034e41237b6038328f524914ef30"},
        {"cr.f","1008","e497342271c7d617233540f0c18449d08efa374db7ee46446253559b56c4781b"},
        {"demo.f","2541","efa400320d1c58cc02a9478ecdd9143fc6b78951a335e723ab5e0965de7bb031"},
        {"demoSpr.bin","4191","717424fd01e1d8fe7deedb5061c454446dc7ada4c336b0a59edad1b48c786d4e"},
        {"demoui.f","331","9403f77b42fa12340c92a95a629d676ab32f61deed7d7977eb0b07b4a8a54801"},
        {"gen0.f","9942","770e15bae9457e28a9d0cf35b410aab2f3b718ef64b4264ff9335f2c3bd10f2d"},
        {"gen1.f","20315","b79f08fb153ec12f380fc44da5270f09e7dc345c0582a27e329f53012e4130de"},
        {"gen2.f","12499","1923c1ff7388bfbcb69bca03ab011bce28a5f38d70708a9efe3368b954673fc3"},
        {"gen3.f","13903","462d4a4c510ca1b57d11c348b51f714319c9bf7d141757ef1c33f0c12f429572"},
        {"gen4.f","2373","ba9e258646190528470664ce888818ec540bfbb8debe77e2a7fad3141fd43641"},
        {"icon.png","955","fcdcdf0d2a5e31078ca70b95aa74f48ecdea4662d707609ea9579f59cb78050f"},
        {"iga.f","88","5fd758e27db3f14cf259af06093cd656d8a0b826792490e45335d14ca7cbb01b"},
        {"lang.f","1912","a434275530f5453bf2ec96e34ae52594ca3a38088838929e91ef1bf288452727"},
        {"lang_IGA.f","444","1a9b898be4ea04b61e9ee6a66152ef4419355a3ef2532a6f0ae3c0de4abc8ef2"},
        {"map_angkor.out","116","9dfec195bd972b5d38d978ebe3d91ba673c9b5ecc4d8d5613291789d54b45752"},
        {"map_scotland.out","116","5c21ffc3ac32e6f571cba097eaf81f3a7044804d1e4ae19f2c381586eba543c0"},
        {"map_tibet.out","125","baf01f127a954a322ace1cd546053f8c0652d8c9d229cf2060526fb2eff3101f"},
        {"mc","256","26b08faea15e95174474af474ebe81cbf748e8d3697bcc0a27791d7efd86b405"},
        {"mm0.f","7965","d760e44ccac92e20c1c23ab2e7d113d2289b10884adb254c9f6b1c3030afe578"},
        {"mm1.f","13954","02884d2fe69ba854e8ee033c7f9630c15a6ed5c8f2d1c3feeab4495a316ce47f"},
        {"mmv.f","7632","d4b38b5befd9740c5e0121218c0c112e4fca1f2911cf27563c2bd7e0a12e36ef"},
        {"ms.f","13454","8c3eca956bda3b60d496497171577108ee8010bd4a73bfdb168d2a60ad151bdc"},
        {"o.f","21712","08b5fce9523a438d1ba522d6cbdf1d6e2c652c3a78b2de8350bc803fbd850600"},
        {"snd.f","21568","f8d6f823d4c744e979cd0f8bb4fc1e6330009330edcb71558b303fbf7ecee24c"},
        {"spl.f","10737","d7ecdb1aeaad6e09dc559c076d38dd4e9895b43614183bcc9fe6df41b980b07a"},
        {"tips.f","6074","8100b140cf14574991a0806d1c11a00cee0b1ac5ebd232cdba93727f43a783c5"},
        {"tipst.f","1005","aad1f3b62e6def7105d78b23dc203e4696417773daa677cf04adb1635d069b43"},
        {"ui.f","17247","086a5365bb9631660e4aa9e8887da891076f4c2c703c641391bf554b733f5dfa"},
        {"w0.bin","47686","f240d1f7efe6bef8f31a97a78d0eb6cf76ff169a4c0009f54755b1f59d15f2f4"},
        {"w1.bin","46956","7fe5aaa0688ee65ad288b92ac335dab49d02446efd67c35294ab99a0ce117f68"},
        {"w2.bin","56887","bf474a542883d73e44016140e771b7365fc247bab0695c853f6f844f2a89c01c"}
    };
}
